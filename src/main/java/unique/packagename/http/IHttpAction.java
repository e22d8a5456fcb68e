/*
 * Contract for one HTTP call: its method, URL, optional POST body, parameters and headers, plus
 * parsing of the response text into an HttpResult.
 */
package unique.packagename.http;

import org.apache.http.entity.StringEntity;

/**
 * Models http call actions, provides parsed response
 */
public interface IHttpAction {

    public enum RequestMethod {
        GET, POST;
    }

    public RequestMethod getMethod();

    public String getUrl();

    public StringEntity getBody();

    public void setParams(String... params);

    public HttpResult parseResponse(String reponse);

    public void setHeaders(String[] headerParams);

}
