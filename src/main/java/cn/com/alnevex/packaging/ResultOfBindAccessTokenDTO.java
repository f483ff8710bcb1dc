package cn.com.alnevex.packaging;

/**
 * The sign-in server's answer to token and bind requests: statusCode "0" with either the
 * account's tokens (bound) or a bindToken to bind with (not bound yet), else a message.
 */
public class ResultOfBindAccessTokenDTO {
    private String statusCode;
    private String accessToken;
    private String refreshToken;
    private String bindToken;
    private String message;

    public String getStatusCode() {
        return statusCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getBindToken() {
        return bindToken;
    }

    public String getMessage() {
        return message;
    }
}
