/*
 * Singleton entry point that creates chains and answers configuration questions about them.
 * createChain builds a SpringHandlerChain and registers it in the global cache under its name, so
 * a name can be used only once until that cache is cleared. isChainSync reads a comma- or
 * semicolon-separated list of module names from the configuration and reports whether a chain name
 * is in it.
 */
package com.alibaba.dubbo.config.support;

import com.wellebex.jrescloud.common.util.ConfigUtils;
import com.wellebex.jrescloud.common.util.StringUtils;

import java.util.Arrays;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SpringHandlerChainBuilder
{
    /**
     * Splits on runs of commas or semicolons with the whitespace around them; for example, "a,
     * b;;c" yields a, b and c.
     */
    private static final Pattern PARAMS_SEPARATOR = Pattern.compile("\\s*[,;]+\\s*");

    private static SpringHandlerChainBuilder instance;

    private Set<String> modulesSet;

    private SpringHandlerChainBuilder()
    {
    }

    public static SpringHandlerChainBuilder getInstance() {
        if(null != instance) {
            return instance;
        }
        synchronized(SpringHandlerChainBuilder.class) {
            if(null != instance) {
                return instance;
            }
            instance = new SpringHandlerChainBuilder();
        }
        return instance;
    }

    public SpringHandlerChain<Object> createChain(String chainName)
    {
        try {
            SpringHandlerChain<Object> chain = new SpringHandlerChain<>(chainName);
            GlobalSpringHandlerChainCache.addChain(chainName, chain);
            return chain;
        } catch (Exception e) {
            // Any failure from registration, including a duplicate name, is reported as this
            // exception.
            throw new IllegalArgumentException("ChainName: " + chainName + "全局不支持重复使用!");
        }
    }

    public boolean isAsyncEnable() {
        return ConfigUtils.isJresStartAsyncEnabled();
    }

    public boolean isChainSync(String chainName)
    {
        if(StringUtils.isEmpty(chainName)) {
            return false;
        }
        // The parsed set is kept once it is non-empty; while the setting is blank it is read again
        // on every call.
        if(null == modulesSet || modulesSet.size() <= 0) {
            String syncModules = ConfigUtils.get("jres.start.sync.modules", "");
            if(StringUtils.isEmpty(syncModules)) {
                return false;
            }
            String[] valueArrays = PARAMS_SEPARATOR.split(syncModules);
            this.modulesSet = Arrays.stream(valueArrays)
                    .filter(module -> StringUtils.isNotEmpty(module) && StringUtils.isNotEmpty(module.trim()))
                    .collect(Collectors.toSet());
        }
        return modulesSet.contains(chainName);
    }

}
