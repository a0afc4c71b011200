package com.meldeza.sws.server.exec;

import com.meldeza.sws.common.Request;
import com.meldeza.sws.common.ServerResponse;
import com.meldeza.sws.server.Context;

/**
 * Обработчик запроса
 */
public interface RequestExecutor {

    /**
     * Выполняем обработку запроса
     */
    ServerResponse exec(Context context, Request request) throws Exception;

}
