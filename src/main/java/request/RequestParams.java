/*
 * Lets an object add its parameters to a shared map and report a version number.
 */
package request;

import java.util.Map;

public interface RequestParams {

    public void putParams(Map<String, Object> params);
    
    public int getVersion();

}
