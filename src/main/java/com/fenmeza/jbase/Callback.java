package com.fenmeza.jbase;

import com.fenmeza.jbase.exception.AppException;

/**
 * 可以把你需要的方法写在这里。
 */
public interface Callback<D> {
    /**
     * 成功响应
     *
     * @param data 返回的内容
     */
    void onSuccess(D data);

    /**
     * 失败响应
     *
     * @param error 错误内容
     */
    void onFailure(Throwable error);

    /**
     * App业务错误响应
     *
     * @param error 错误内容
     */
    void onAppError(AppException error);


}
