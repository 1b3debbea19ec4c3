/*
 * Starts a Spring Boot application and then two handler chains, the second registered to wait for
 * the first. The first chain gets one PrintHandler per argument, and the second gets a single
 * "ready" handler. Both chains are started before either result is read. Finally, it prints the
 * outcome of waitAndShutDownApp.
 */
package com.alibaba.dubbo.config.support.example;

import com.alibaba.dubbo.config.support.GlobalSpringHandlerChainCache;
import com.alibaba.dubbo.config.support.SpringHandler;
import com.alibaba.dubbo.config.support.SpringHandlerChain;
import com.alibaba.dubbo.config.support.SpringHandlerChainBuilder;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs two chains the way an application does at start-up. Each argument is a handler of the first
 * chain, given as name (default group) or group:name; the second chain waits for the first.
 */
public class StartupExample
{
    public static void main(String[] args) throws Exception
    {
        ConfigurableApplicationContext context = SpringApplication.run(StartupExample.class, args);
        SpringHandlerChainBuilder builder = SpringHandlerChainBuilder.getInstance();
        SpringHandlerChain<Object> first = builder.createChain("first");
        for(String arg : args) {
            first.addHandler(new PrintHandler(arg));
        }
        // addChain needs "first" to be registered already, which is why createChain("first") comes
        // before this line.
        SpringHandlerChain<Object> second = builder.createChain("second").addChain("first");
        second.addHandler(new PrintHandler("ready"));

        first.createNewThread();
        second.createNewThread();
        System.out.println("first: " + first.get());
        System.out.println("second: " + second.get());
        System.out.println(GlobalSpringHandlerChainCache.waitAndShutDownApp(context));
    }

    static class PrintHandler extends SpringHandler<Object>
    {
        private final String name;

        PrintHandler(String arg) {
            // If there is no colon, colon is -1, so the default group stays and substring(0) keeps
            // the whole argument. For "cache:warm", the group is "cache" and the name is "warm".
            int colon = arg.indexOf(':');
            if(colon >= 0) {
                setGroup(arg.substring(0, colon));
            }
            this.name = arg.substring(colon + 1);
        }

        @Override
        protected Object process() {
            System.out.println(name + " runs on " + Thread.currentThread().getName());
            return name;
        }
    }
}
