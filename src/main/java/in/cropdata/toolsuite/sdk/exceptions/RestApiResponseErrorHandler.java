package in.cropdata.toolsuite.sdk.exceptions;

import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * Throws an HttpStatusCodeException that carries the response body for every 4xx and 5xx answer,
 * so that FileManagerUtil's catch blocks can read the service's ErrorResponse.
 */
public class RestApiResponseErrorHandler extends DefaultResponseErrorHandler {

}
