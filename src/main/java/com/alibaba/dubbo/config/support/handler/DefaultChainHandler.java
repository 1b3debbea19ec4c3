package com.alibaba.dubbo.config.support.handler;

import com.alibaba.dubbo.config.support.SpringHandler;
import com.alibaba.dubbo.config.support.SpringHandlerChain;

import java.util.Map;

/**
 * Default handler that returns the map produced by the given spring handler chain.
 */
public class DefaultChainHandler<T> extends SpringHandler<Map<String, T>> {

    private SpringHandlerChain<T> destChain;

    public DefaultChainHandler(SpringHandlerChain<T> destChain) {
        this.destChain = destChain;
    }

    @Override
    protected Map<String, T> process() throws Exception {
        // Delegates to the chain on every call; a null chain from the constructor fails here with
        // NullPointerException.
        return destChain.get();
    }

}
