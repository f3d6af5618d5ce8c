package com.calvonia.network;

import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.liulishuo.filedownloader.exception.FileDownloadGiveUpRetryException;
import com.liulishuo.filedownloader.exception.FileDownloadHttpException;
import com.liulishuo.filedownloader.exception.FileDownloadNetworkPolicyException;
import com.liulishuo.filedownloader.exception.FileDownloadOutOfSpaceException;
import com.liulishuo.filedownloader.exception.PathConflictException;
import com.calvonia.R;
import com.calvonia.WeikeApplicationLike;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.exception.ServerException;
import com.util.string.GsonKit;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;

import javax.net.ssl.SSLException;

import org.json.JSONException;

import retrofit2.HttpException;

public class ApiExceptionMapper {

    /**
     * Lowercase substrings searched for in the lowercased exception message; any hit makes a
     * download failure count as file-not-found (1017).
     */
    private static final String[] FILE_NOT_FOUND_KEYWORDS = {
            "create parent directory failed",
            "open failed: eacces",
            "permission denied"
    };

    public static ApiException toApiException(Throwable t) {
        ApiException exception;
        // Retrofit raises this for non-2xx responses, and its status code becomes the code.
        if (t instanceof HttpException) {
            HttpException httpException = (HttpException) t;
            int code = httpException.code();
            exception = new ApiException(t, code);
            // Every status except 404 gets the generic HTTP message; only a 404 body is read for a
            // server code.
            if (code != HttpURLConnection.HTTP_NOT_FOUND) {
                exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.http_error));
            } else {
                if (httpException.response() == null || httpException.response().errorBody() == null) {
                    exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.http_error));
                } else {
                    HttpResult result = null;
                    try {
                        // string() reads the error body; a failure to read or parse it lands in
                        // the catch and gives the generic message.
                        result = GsonKit.jsonToBean(httpException.response().errorBody().string(),
                                HttpResult.class);
                        if (result == null) {
                            exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.http_error));
                        } else if (result.getCode() == 4041) {
                            exception.setMsg("该课程已被删除～");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.http_error));
                    }
                }
            }
        } else if (t instanceof ServerException) {
            ServerException resultException = (ServerException) t;
            // Keeps the server's own error code and message.
            exception = new ApiException(resultException, resultException.getErrorCode());
            if (exception.getCode() == 4) {
                exception.setMsg(resultException.getErrorMessage());
            } else {
                exception.setMsg(resultException.getErrorMessage());
            }
        } else if (t instanceof JsonParseException
                || t instanceof JSONException
                || t instanceof ParseException) {
            exception = new ApiException(t, 1001);
            exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.parse_error));
        } else if (t instanceof ConnectException) {
            exception = new ApiException(t, 1002);
            exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.netword_connect_error));
        } else if (t instanceof SocketTimeoutException) {
            exception = new ApiException(t, 1012);
            exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.netword_timeout_error));
        } else if (t instanceof UnknownHostException) {
            exception = new ApiException(t, 1022);
            // The exception's toString, which holds its class name and message, is formatted into
            // the text, as for SSL errors below.
            exception.setMsg(String.format(WeikeApplicationLike.getContext().getString(R.string.host_parse_error), t.toString()));
        } else if (t instanceof SSLException) {
            exception = new ApiException(t, 1004);
            exception.setMsg(String.format(WeikeApplicationLike.getContext().getString(R.string.ssl_error), t.toString()));
        } else if (t instanceof EOFException) {
            exception = new ApiException(t, 1005);
            exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.eof_error));
        } else if (t instanceof FileNotFoundException) {
            exception = new ApiException(t, 1017);
            exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.file_not_found_error));
        } else {
            // Anything not matched above gets code 1000, with the throwable's message formatted
            // into the text.
            exception = new ApiException(t, 1000);
            exception.setMsg(String.format(WeikeApplicationLike.getContext().getString(R.string.network_unknown_error),
                    t.getMessage()));
        }
        return exception;
    }

    public static ApiException toDownloadException(Throwable throwable) {
        // A null throwable yields null rather than an exception object.
        if (throwable == null) {
            return null;
        }
        if (throwable instanceof FileDownloadHttpException) {
            // The HTTP status from the download library becomes the code directly, as in
            // toApiException.
            int code = ((FileDownloadHttpException) throwable).getCode();
            ApiException exception = new ApiException(throwable, code);
            exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.http_error));
            return exception;
        } else if (throwable instanceof FileDownloadNetworkPolicyException) {
            ApiException exception = new ApiException(throwable,
                    1009);
            exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.download_network_policy_error));
            return exception;
        } else if (throwable instanceof FileDownloadGiveUpRetryException) {
            ApiException exception = new ApiException(throwable,
                    1007);
            exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.download_give_up_retry_error));
            return exception;
        } else if (throwable instanceof FileDownloadOutOfSpaceException) {
            ApiException exception = new ApiException(throwable,
                    1008);
            exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.download_out_of_space_error));
            return exception;
        } else if (throwable instanceof PathConflictException) {
            ApiException exception = new ApiException(throwable,
                    1010);
            exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.download_path_conflict_error));
            return exception;
        } else if (isFileNotFoundMessage(throwable.getMessage())) {
            ApiException exception = new ApiException(throwable,
                    1017);
            exception.setMsg(WeikeApplicationLike.getContext().getString(R.string.file_not_found_error));
            return exception;
        } else {
            // Everything else falls through to the general mapping.
            return toApiException(throwable);
        }
    }

    private static boolean isFileNotFoundMessage(String message) {
        // Null or empty messages never match.
        if (TextUtils.isEmpty(message)) {
            return false;
        }
        // Example: "open failed: EACCES (Permission denied)" lowercases to text containing the
        // second and third keywords, so the loop returns true on the first hit.
        String lower = message.toLowerCase();
        for (String keyword : FILE_NOT_FOUND_KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
