/*
 * Spring configuration that loads the bean definitions in applicationContext-weixin.xml from the
 * classpath.
 */
package bap.plugins.weixin.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

@Configuration
@ImportResource("classpath:applicationContext-weixin.xml")
public class WeixinApplicationContextConfig {
}
