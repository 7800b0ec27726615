/*
 * Callback for one API call: success receives the ApiResponse, failure receives an error string.
 */
package app.api;

import com.aldanix.nav.http.ApiResponse;

/**
 * API回调接口
 */
public interface ApiCallback<T> {
    void onSuccess(ApiResponse<T> result);

    void onFailure(String error);
}
