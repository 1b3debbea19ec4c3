/*
 * Tests the start-up chain classes through their builder and the global chain cache. Each test
 * builds uniquely named chains of Step handlers, starts them with createNewThread and checks
 * results, run order and thread names through the shared order list and threads map. The cache is
 * emptied after every test, because a chain name can be registered only once. The static block
 * sets the sync-module list before any chain starts.
 */
package com.alibaba.dubbo.config.support;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class SpringHandlerChainTest
{
    static {
        // The builder keeps the first non-empty list it reads, so it is set before any chain starts.
        System.setProperty("jres.start.sync.modules", " x , syncOk;;syncFail");
    }

    private final SpringHandlerChainBuilder builder = SpringHandlerChainBuilder.getInstance();

    /**
     * Handlers write here from the chains' own threads, so the list must be safe for concurrent
     * adds.
     */
    private final List<String> order = new CopyOnWriteArrayList<>();

    /**
     * Maps each handler name to the thread it ran on.
     */
    private final Map<String, String> threads = new ConcurrentHashMap<>();

    /**
     * Records its name and thread; a name starting with "slow" sleeps first, with "fail" throws,
     * with "work" returns null.
     */
    class Step extends SpringHandler<Object>
    {
        private final String name;

        Step(String group, String name) {
            setGroup(group);
            this.name = name;
        }

        @Override
        protected Object process() throws Exception {
            // The 200 ms delay makes ordering tests meaningful: a later step only lands after
            // "slow" if its chain really waited.
            if(name.startsWith("slow")) {
                Thread.sleep(200);
            }
            // This throws before recording, so a failing step leaves nothing in order or threads.
            if(name.startsWith("fail")) {
                throw new IllegalStateException(name);
            }
            order.add(name);
            threads.put(name, Thread.currentThread().getName());
            return name.startsWith("work") ? null : name;
        }
    }

    @AfterEach
    void emptyRegistry() {
        // Passing null empties the registry without closing any context, so names such as "slow"
        // chains can be created again in the next test.
        GlobalSpringHandlerChainCache.waitAndShutDownApp(null);
    }

    @Test
    void createChainRegistersEachNameOnce() {
        SpringHandlerChain<Object> chain = builder.createChain("registered");
        assertSame(chain, GlobalSpringHandlerChainCache.getChain("registered"));
        assertThrows(IllegalArgumentException.class, () -> builder.createChain("registered"));
        assertThrows(IllegalArgumentException.class, () -> builder.createChain(""));
    }

    @Test
    void groupsRunTheirHandlersInOrderOnTheChainsThreads() throws Exception {
        SpringHandlerChain<Object> chain = builder.createChain("groups")
                .addHandler(new Step("default", "a"))
                .addHandler(new Step("cache", "c"))
                .addHandler(new Step("default", "b"))
                .addHandler(new Step("work", "work"));
        // One map entry per group is expected, holding that group's last result: "a" is replaced
        // by "b", and the "work" group keeps its key even though its value is null.
        assertEquals("{cache=c, default=b, work=null}", new TreeMap<>(chain.createNewThread().get()).toString());
        assertTrue(order.indexOf("a") < order.indexOf("b"));
        threads.values().forEach(thread -> assertTrue(thread.startsWith("springHandler-groups-"), thread));
    }

    @Test
    void addChainWaitsForTheOtherChain() throws Exception {
        // This chain is started but not awaited, so "own" would be recorded first unless addChain
        // makes "after" wait.
        builder.createChain("before").addHandler(new Step("default", "slow")).createNewThread();
        SpringHandlerChain<Object> chain = builder.createChain("after").addHandler(new Step("default", "own"));
        chain.addChain("before").createNewThread().get();
        assertEquals(List.of("slow", "own"), order);
        assertThrows(IllegalArgumentException.class, () -> chain.addChain("unknown"));
    }

    @Test
    void addChainBeforeAllGroupsWaitsInEveryLaterGroup() throws Exception {
        builder.createChain("everywhere").addHandler(new Step("default", "slow")).createNewThread();
        builder.createChain("empty");
        builder.createChain("all").addChainBeforeAllGroups("everywhere").addChain("empty")
                .addHandler(new Step("default", "own"))
                .addHandler(new Step("cache", "cached"))
                .createNewThread().get();
        // "slow" coming first shows that both groups of "all" waited for "everywhere". A size of 3
        // means "slow", "own" and "cached" all ran, even though the "empty" chain has no handlers
        // and is never started.
        assertEquals("slow", order.get(0));
        assertEquals(3, order.size());
    }

    @Test
    void syncChainsFinishInsideCreateNewThread() {
        // The test expects names from the property to be trimmed and split on both "," and ";": "
        // x " matches "x", but "sync" does not match even though it is a prefix of "syncOk".
        assertTrue(builder.isChainSync("x"));
        assertTrue(builder.isChainSync("syncOk"));
        assertFalse(builder.isChainSync("sync"));
        builder.createChain("syncOk").addHandler(new Step("default", "slow")).createNewThread();
        // order is checked without calling get, so the sync chain must already have finished
        // inside createNewThread.
        assertEquals(List.of("slow"), order);
        SpringHandlerChain<Object> failing = builder.createChain("syncFail").addHandler(new Step("default", "fail"));
        assertThrows(RuntimeException.class, failing::createNewThread);
    }

    @Test
    void asyncFollowsItsProperty() {
        // Flipping the property changes the result, so the test expects it to be read on every
        // call rather than cached.
        System.setProperty("jres.start.async.enabled", "true");
        assertTrue(builder.isAsyncEnable());
        System.clearProperty("jres.start.async.enabled");
        assertFalse(builder.isAsyncEnable());
    }

    @Test
    void waitAndShutDownAppClosesTheContextOnlyOnFailure() {
        GenericApplicationContext context = new GenericApplicationContext();
        context.refresh();
        builder.createChain("fine").addHandler(new Step("default", "slow")).createNewThread();
        // A run where every handler succeeds is expected to return true, leave the context active
        // and drop the chain from the cache.
        assertTrue(GlobalSpringHandlerChainCache.waitAndShutDownApp(context));
        assertEquals(List.of("slow"), order);
        assertTrue(context.isActive());
        assertNull(GlobalSpringHandlerChainCache.getChain("fine"));

        builder.createChain("broken").addHandler(new Step("default", "fail")).createNewThread();
        assertFalse(GlobalSpringHandlerChainCache.waitAndShutDownApp(context));
        assertFalse(context.isActive());
        assertNull(GlobalSpringHandlerChainCache.getChain("broken"));
    }

    @Test
    void refusedHandlersAndRepeatedFailures() {
        Step step = new Step("default", "a");
        SpringHandlerChain<Object> chain = builder.createChain("refusing").addHandler(step);
        assertThrows(IllegalArgumentException.class, () -> chain.addHandler(step));
        assertThrows(IllegalArgumentException.class, () -> chain.addHandler(new Step("", "b")));

        SpringHandlerChain<Object> failing = builder.createChain("failing")
                .addHandler(new Step("default", "fail")).createNewThread();
        // Repeated get calls are expected to rethrow the same exception instance rather than run
        // the chain again.
        Exception first = assertThrows(Exception.class, failing::get);
        assertSame(first, assertThrows(Exception.class, failing::get));
    }
}
