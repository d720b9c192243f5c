/*
 * Wraps an API result with a success flag, an error message and a payload. success sets the flag
 * and the data, fail sets only the message, and nothing changes a response after creation.
 */
package kd.hr.hbp.common.api;

/**
 * HR接口返回结果：成功时带数据，失败时带错误信息
 */
public class HrApiResponse<T> {

    private boolean success;

    private String errorMessage;

    private T data;

    /**
     * success(null) is still a success, just with no data.
     */
    public static <T> HrApiResponse<T> success(T data) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.success = true;
        response.data = data;
        return response;
    }

    /**
     * The flag keeps its default of false and the data stays null.
     */
    public static <T> HrApiResponse<T> fail(String errorMessage) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.errorMessage = errorMessage;
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public T getData() {
        return data;
    }
}
