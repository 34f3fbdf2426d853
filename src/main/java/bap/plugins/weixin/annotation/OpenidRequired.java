/*
 * Runtime-visible annotation for methods or types that carries an appId and secret, plus a scope
 * defaulting to snsapi_base; @Inherited passes class-level use to subclasses.
 */
package bap.plugins.weixin.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Inherited
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface OpenidRequired {
    String appId();
    String secret();

    String scope() default "snsapi_base";
}
