/*
 * Marks an empty class as Spring configuration; it declares no beans.
 */
package in.cropdata.toolsuite.config;

import org.springframework.context.annotation.Configuration;

@Configuration
public class AppProperties {


}
