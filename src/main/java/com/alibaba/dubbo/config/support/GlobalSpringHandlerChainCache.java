/*
 * Keeps a process-wide registry of named SpringHandlerChain instances and drains it at startup.
 * Chains are registered by name through addChain and looked up by getChain when one chain is
 * spliced into another. Later, waitUtilAllFinished walks the registered chains in turn, blocking
 * on each one's process() and timing it with a StopWatch. The registry is emptied after that walk
 * whether it succeeded or not. waitAndShutDownApp wraps the wait and closes the Spring context
 * when a chain fails.
 */
package com.alibaba.dubbo.config.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.Assert;
import org.springframework.util.StopWatch;

public class GlobalSpringHandlerChainCache {

    private static final Log logger = LogFactory.getLog(GlobalSpringHandlerChainCache.class);

    /**
     * Keyed by chain name; addChain refuses a name already present, so each name maps to one chain
     * until clear() runs.
     */
    private static Map<String, SpringHandlerChain<Object>> allChains = new ConcurrentHashMap<>();

    private static void clear(){
        allChains.clear();
    }

    public static synchronized void addChain(String name, SpringHandlerChain chain) throws Exception {
        Assert.hasLength(name, "chain name can not be null");
        Assert.notNull(chain, "chain can not be null");
        // The check and the put are made atomic by the method's lock, not by the concurrent map
        // alone.
        if(allChains.containsKey(name)) {
            throw new Exception("chain name already exist!");
        }
        allChains.put(name, chain);
    }

    public static synchronized SpringHandlerChain getChain(String name){
        Assert.hasLength(name, "Chain name can not be null");
        return allChains.get(name);
    }

    /**
    * @description 等待所有任务执行结束, 如果任务执行失败, 则关闭self
    */
    public static boolean waitAndShutDownApp(ApplicationContext applicationContext){
        // Returns true only when the wait finished without throwing. On failure, a null context
        // just yields false, a ConfigurableApplicationContext is closed directly, and any other
        // context goes through SpringApplication.exit with an exit code of 0.
        try {
            waitUtilAllFinished();
            return true;
        } catch (Exception e) {
            if(null == applicationContext) {
                return false;
            }
            if (applicationContext instanceof ConfigurableApplicationContext) {
                ((ConfigurableApplicationContext)applicationContext).close();
            } else {
                SpringApplication.exit(applicationContext, () -> 0);
            }
            return false;
        }
    }

    public static void waitUtilAllFinished() throws Exception {
        // With nothing registered there is no timing or log output at all.
        if(allChains.size() == 0) {
            return;
        }
        StopWatch sw = new StopWatch();
        StringBuilder taskNames = new StringBuilder();
        boolean isFirst = true;
        try{
            // Chains are processed one after another in the map's key order; the first failure
            // ends the loop, so later chains are not waited on.
            for(String name : allChains.keySet()) {
                try{
                    if(isFirst) {
                        taskNames.append(name);
                        isFirst = false;
                    } else {
                        taskNames.append(",").append(name);
                    }
                    // Each chain gets its own StopWatch task, so prettyPrint at debug level shows
                    // the time per chain.
                    sw.start(name);
                    allChains.get(name).process();
                    sw.stop();
                }catch (Exception e){
                    logger.error("启动异步机制" + name + "执行时发现内部异常，将执行应用退出操作", e);
                    throw e;
                }
            }
        }finally {
            // A failing chain leaves its task running; stopping it here adds its elapsed time to
            // the total that is logged.
            if(sw.isRunning()){
                sw.stop();
            }
            logger.info( "截止当前的异步机制执行完毕，整体花费" + sw.getTotalTimeMillis() + "ms，执行任务: " + taskNames.toString() );
            if (logger.isDebugEnabled()) {
                logger.debug(sw.prettyPrint());
            }
            // Clearing in finally means a failed run also forgets every chain, including ones that
            // were never processed.
            clear();
        }
    }
}
