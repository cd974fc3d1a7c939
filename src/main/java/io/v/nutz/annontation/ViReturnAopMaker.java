/*
 * Nutz AOP registration for @ViReturn: a return value that is not already a Result becomes
 * Result.success() carrying it as data.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(name = "$aop_viReturn")
public class ViReturnAopMaker extends SimpleAopMaker<ViReturn> {

    @Override
    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return Collections.singletonList(chain -> {
            chain.doChain();
            Object value = chain.getReturn();
            chain.setReturnValue(value instanceof Result ? value : Result.success().setData(value));
        });
    }
}
