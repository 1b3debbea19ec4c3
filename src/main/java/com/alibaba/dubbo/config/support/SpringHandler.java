/*
 * Base for handlers linked into a singly linked list: call() runs this handler's process() and
 * then hands off to next. Only the last handler's result is returned, and an exception stops the
 * handlers after it.
 */
package com.alibaba.dubbo.config.support;

import java.util.concurrent.Callable;

public abstract class SpringHandler<T> implements Callable<T>
{

    private SpringHandler<T> next;

    private String group = "default";

    public void setNext(SpringHandler<T> next) {
        this.next = next;
    }

    public String getGroup() {
        return group;
    }

    protected void setGroup(String group) {
        this.group = group;
    }

    protected abstract T process() throws Exception;

    @Override
    public T call() throws Exception {
        T res = process();
        if(null == next) {
            return res;
        } else {
            return next.call();
        }
    }

}
