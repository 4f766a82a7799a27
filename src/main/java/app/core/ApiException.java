/*
 * Carries an API error's status code and message, given directly or read from a JSON object's
 * "status" and "msg" fields.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiException extends Exception {
    public int status;
    public String message;

    public ApiException(int status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * A field that is missing or of the wrong type keeps its default: status 0, message null.
     */
    public ApiException(JSONObject jobj) {
        try {
            status = jobj.getInt("status");
        } catch (JSONException e) {
        }
        try {
            message = jobj.getString("msg");
        } catch (JSONException e) {
        }
    }
}
