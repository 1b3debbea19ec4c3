/*
 * Runs groups of handlers on a pooled executor and collects one result per group. Handlers are
 * filed into named groups: addHandler appends, addChainBeforeChainGroupOnly prepends a registered
 * chain, and addChainBeforeAllGroups seeds groups created later. createNewThread then links each
 * group's list into a next-chain and submits its head, and get() and process() block on each
 * group's future and cache the map of results. Because the class is itself a SpringHandler, a
 * whole chain can be wrapped and placed inside another chain's group. Calls are meant to follow
 * the order add, then createNewThread, then get.
 */
package com.alibaba.dubbo.config.support;

import com.alibaba.dubbo.config.support.handler.DefaultChainHandler;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class SpringHandlerChain<T> extends SpringHandler<Map<String, T>>
{
    private static final Log logger = LogFactory.getLog(SpringHandlerChain.class);

    private Map<String, CopyOnWriteArrayList<SpringHandler<T>>> executeChains = new ConcurrentHashMap<>();

    /**
     * Tail handler per group, passed to buildChain as the end of the linked list.
     */
    private Map<String, SpringHandler> lastHandlers = new ConcurrentHashMap<>();

    /**
     * One future per group, filled by createNewThread; process treats an empty map as a chain that
     * was never started.
     */
    private Map<String, Future<T>> runningTasks = new ConcurrentHashMap<>();

    private Map<String, T> results = Collections.synchronizedMap(new HashMap<>());

    private String chainName;

    private final static Integer TWO = 2;

    // 保存上次异常信息, 用于抛出重复的可解释异常
    private Exception resultsException;

    /**
     * Chains placed at the front of each group, but only of groups created after they were added,
     * since createNewGroupWithGlobalChains seeds a list only when the group is new.
     */
    private CopyOnWriteArrayList<SpringHandlerChain<T>> globalChains = new CopyOnWriteArrayList<>();

    private ExecutorService executorService;

    public SpringHandlerChain(String chainName)
    {
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder()
                .setNameFormat("springHandler-" + chainName + "-%d").build();
        // Up to 100 groups run at once and further submissions wait in a queue of 1024; beyond
        // that, AbortPolicy makes submit throw RejectedExecutionException. With core-thread
        // timeout on and a 1 ms keep-alive, idle threads end almost at once.
        executorService = new ThreadPoolExecutor(100, 100,
                1L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1024),
                namedThreadFactory,
                new ThreadPoolExecutor.AbortPolicy());

        ((ThreadPoolExecutor)executorService).allowCoreThreadTimeOut(true);

        this.chainName = chainName;
    }

    public String getChainName() {
        return chainName;
    }

    public SpringHandlerChain<T> addChain(String chainName)
    {
        return addChainBeforeChainGroupOnly(chainName);
    }

    public synchronized SpringHandlerChain<T> addChainBeforeChainGroupOnly(String chainName)
    {
        // The inserted chain is looked up in the global cache by name, and its own group,
        // "default" unless changed, chooses which group of this chain it joins.
        SpringHandlerChain chain = GlobalSpringHandlerChainCache.getChain(chainName);
        validateChain(chain);
        createNewGroupWithGlobalChains(chain.getGroup());
        CopyOnWriteArrayList<SpringHandler<T>> currentList = executeChains.get(chain.getGroup());
        // Index 0 puts it ahead of every handler already in the group, including any seeded global
        // chains.
        currentList.add(0, new DefaultChainHandler(chain));
        // Re-reading the list tail keeps the recorded last handler correct when the group was
        // empty before this insert.
        lastHandlers.put(chain.getGroup(), currentList.get(currentList.size()-1));

        return this;
    }

    private void validateChain(SpringHandler<T> chain) {
        if(null == chain || StringUtils.isEmpty(chain.getGroup())) {
            logger.warn("Chain is null or chain group is empty! Will not add any chain");
            throw new IllegalArgumentException("Chain name not exist or chain group is empty! Will not add any chain");
        }
    }

    public SpringHandlerChain<T> addChainBeforeAllGroups(String chainName)
    {
        SpringHandlerChain chain = GlobalSpringHandlerChainCache.getChain(chainName);
        validateChain(chain);
        globalChains.add(chain);
        return this;
    }

    public SpringHandlerChain<T> addHandler(SpringHandler handler) {
        validateChain(handler);
        createNewGroupWithGlobalChains(handler.getGroup());
        // Membership uses the list's contains, so adding the same handler to one group twice is
        // rejected.
        if(executeChains.get(handler.getGroup()).contains(handler)) {
            throw new IllegalArgumentException("Duplicate chain instance!");
        }
        executeChains.get(handler.getGroup()).add(handler);
        lastHandlers.put(handler.getGroup(), handler);
        return this;
    }

    private void createNewGroupWithGlobalChains(String group) {
        if(!executeChains.containsKey(group)) {
            executeChains.put(group, new CopyOnWriteArrayList<>());
            for(SpringHandlerChain chain : globalChains) {
                executeChains.get(group).add(new DefaultChainHandler(chain));
            }
        }
    }

    public SpringHandlerChain<T> createNewThread() {
        for(String group : executeChains.keySet()) {
            SpringHandler<T> firstHandler = buildChain(executeChains.get(group), lastHandlers.get(group));
            Future<T> threadResult = executorService.submit(firstHandler);
            runningTasks.put(group, threadResult);
        }

        // The sync check comes after every group is submitted, so groups still run in parallel. A
        // chain named in the sync-modules setting then blocks here until all groups finish, and
        // any failure becomes a RuntimeException naming the chain.
        if(SpringHandlerChainBuilder.getInstance().isChainSync(chainName)) {
            try {
                get();
            } catch (Exception e) {
                throw new RuntimeException("Exception during "+ chainName + " handler", e);
            }
        }

        return this;
    }

    /**
     * Links each handler to the one after it, walking backwards from the second-to-last. For [A,
     * B, C] with last C, i=1 sets B.next=C, then i=0 sets A.next=B, and A is returned. A
     * single-handler group returns last unchanged.
     */
    private SpringHandler<T> buildChain(List<SpringHandler<T>> handlers, SpringHandler<T> last)
    {
        Assert.notNull(handlers, "No handlers has been added to this chain!");
        Assert.notNull(last, "No handlers has been added to this chain!");

        SpringHandler<T> theLast = last;
        SpringHandler<T> previous = null;
        if(handlers.size() >= TWO) {
            for(int i = handlers.size() - TWO; i>=0; i--)
            {
                previous = handlers.get(i);
                previous.setNext(theLast);
                theLast = previous;
            }
        }

        return theLast;
    }

    public Map<String, T> get() throws Exception {
        // A failure recorded by an earlier process() is rethrown as the same exception instead of
        // waiting again.
        if(null != resultsException) {
            throw resultsException;
        }
        return process();
    }

    /**
     * Synchronized on the chain so concurrent callers wait on the futures once and share one
     * results map.
     */
    @Override
    protected Map<String, T> process() throws Exception
    {
        synchronized (this) {
            try{
                // Once every group has a result, the cached map is returned without touching the
                // futures.
                if(results.size() == executeChains.keySet().size()) {
                    return results;
                }
                if(runningTasks.size() == 0) {
                    logger.warn(chainName + " hasn't created new thread! Further thread may be affected!");
                    return results;
                }
                // Groups already collected are skipped, so a repeated call does not wait on a
                // group twice.
                for(String group : runningTasks.keySet()) {
                    if(results.containsKey(group)) {
                        continue;
                    }
                    // Blocks on each group in turn; a failure arrives as ExecutionException. A
                    // null result is kept under its group.
                    T result = runningTasks.get(group).get();
                    results.put(group, result);
                }
                // The pool is shut down after the first full collection, so a later submit on this
                // chain's executor would be rejected.
                if(null != executorService && !executorService.isShutdown()) {
                    executorService.shutdown();
                }
                return results;
            } catch (Exception e) {
                // Stored for get(), which rethrows it on later calls.
                this.resultsException = e;
                throw e;
            }

        }
    }
}
