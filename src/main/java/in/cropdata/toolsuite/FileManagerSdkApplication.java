/*
 * Declares an empty public class with no fields, methods or entry point.
 */
package in.cropdata.toolsuite;

public class FileManagerSdkApplication {

}
