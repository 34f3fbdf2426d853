package example;

import bap.plugins.weixin.annotation.OpenidRequired;
import bap.plugins.weixin.config.WeixinApplicationContextConfig;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

import stubs.WeixinStandIn;

/**
 * STAND-IN HOST: the smallest Spring MVC web application that loads the plug-in, to try it against
 * the stand-in for WeChat's servers (stubs/). An embedded Jetty on localhost:8080 runs a
 * DispatcherServlet whose context is this class: Spring MVC plus WeixinApplicationContextConfig,
 * and one handler carrying @OpenidRequired for a service account of stubs/data.json.
 */
@Configuration
@EnableWebMvc
@Import(WeixinApplicationContextConfig.class)
@Controller
public class ExampleHost {

    public static final String APP_ID = "wx7c3e5a90d1b24f68";
    public static final String APP_SECRET = "5b497d3cc2d64bfcf6a8086e10428d41";

    @OpenidRequired(appId = APP_ID, secret = APP_SECRET)
    @RequestMapping("/hello")
    @ResponseBody
    public String hello(@RequestParam(value = "openid", required = false) String openid) {
        return "hello, openid=" + openid;
    }

    public static void main(String[] args) throws Exception {
        // WeixinStandIn is started before Jetty, so it is already running when the first request
        // reaches /hello.
        WeixinStandIn.start();
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        // The context is only registered here. DispatcherServlet refreshes it when the servlet
        // initializes.
        context.register(ExampleHost.class);
        // SESSIONS turns on HttpSession support for this servlet context.
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // Mapped to "/", the DispatcherServlet is the default servlet and receives every path.
        handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/");
        Server server = new Server(new InetSocketAddress("localhost", 8080));
        server.setHandler(handler);
        server.start();
        System.out.println("Example host on http://localhost:8080/hello");
        // join blocks main until the server stops.
        server.join();
    }
}
