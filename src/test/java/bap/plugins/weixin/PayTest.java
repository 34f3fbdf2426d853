/*
 * Sends red packets and corp transfers through services autowired from the base class, using an
 * https client built from the merchant certificate. Before each test, setUp makes a fresh client
 * and a local HTTP server on a free loopback port; the server puts the query string of every
 * /notify call into a queue. The async methods report their outcome to that url, so the tests
 * block on the queue for up to 20 seconds. tearDown stops the server and closes the client so
 * neither outlives the test.
 */
package bap.plugins.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bap.plugins.weixin.config.AppConstants.CorpTransferChecknameType;
import bap.plugins.weixin.config.AppConstants.RedpackType;
import bap.plugins.weixin.domain.merchant.MerchantInfo;
import bap.plugins.weixin.domain.pay.Redpack;
import bap.plugins.weixin.service.HttpClientFactoryBean;
import bap.plugins.weixin.service.pay.CorpTransferService;
import bap.plugins.weixin.service.pay.RedpackBuilder;
import bap.plugins.weixin.service.pay.RedpackService;
import bap.plugins.weixin.util.XMLUtil;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.dom4j.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Red packets and corp transfers over the merchant's https client. */
public class PayTest extends StandInTestBase {

    /**
     * The merchant id also serves as the p12 password in setUp.
     */
    static final String MCH_ID = "1900000109";
    static final String API_KEY = "8981537d69564d47923bf2fdb474fd4f";
    static final String CLIENT_IP = "203.0.113.5";

    @Autowired
    private RedpackService redpacks;
    @Autowired
    private CorpTransferService transfers;
    private CloseableHttpClient client;
    private HttpServer notifications;
    /**
     * A capacity of 4 is more than the two notices one test receives; add would throw if the queue
     * were full.
     */
    private final BlockingQueue<String> notified = new ArrayBlockingQueue<>(4);

    @Before
    public void setUp() throws Exception {
        HttpClientFactoryBean factory = new HttpClientFactoryBean();
        factory.setP12path("/merchant.p12");
        factory.setP12pwd(MCH_ID);
        // getObject builds the client from the p12 path and password set just before.
        client = factory.getObject();
        // Port 0 lets the system pick a free port, which notifyUrl reads back; a backlog of 0
        // means the system default.
        notifications = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notifications.createContext("/notify", exchange -> {
            // The handler records only the query string, then answers 200 with no body (length -1)
            // and closes the exchange so the caller is not kept waiting.
            notified.add(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        notifications.start();
    }

    @After
    public void tearDown() throws Exception {
        notifications.stop(0);
        client.close();
    }

    private String notifyUrl() {
        // Uses the port the server was actually given.
        return "http://localhost:" + notifications.getAddress().getPort() + "/notify";
    }

    /**
     * The merchants below differ only in the API key, so a refusal can be traced to the signature.
     */
    private static MerchantInfo merchant(String apiKey) {
        MerchantInfo merchant = new MerchantInfo();
        merchant.setApiKey(apiKey);
        merchant.setMchId(MCH_ID);
        merchant.setMchName("Example shop");
        return merchant;
    }

    /**
     * Reads the text of one named element from a reply, for checking codes and amounts.
     */
    private static String node(String xml, String name) {
        Document document = XMLUtil.parseXml(xml);
        return XMLUtil.getNodeStr(name, document);
    }

    @Test
    public void redPacketIsSentInExactFenSignedWithTheMerchantsKeyAndNotifiedAsync() throws Exception {
        // 1.15 yuan has no exact double: 1.15 * 100 gives 114.99999999999999, so cutting off the
        // fraction would send 114 fen, while the reply must show 115.
        Redpack redpack = RedpackBuilder.newBuilder().setTotalAmount(1.15).setTotalNum(1).setWishing("Happy new year")
                .setActName("New year").setRemark("Thanks").setRedpacketType(RedpackType.Putong).build();
        String sent = redpacks.sendRedPack(client, merchant(API_KEY), redpack, "bill-001", APP_ID, FOLLOWER, CLIENT_IP);
        assertEquals("SUCCESS", node(sent, "result_code"));
        assertEquals("115", node(sent, "total_amount"));
        assertTrue(StringUtils.isNotBlank(node(sent, "send_listid")));

        // The same packet signed with a different key is refused with return_code FAIL.
        assertEquals("FAIL", node(redpacks.sendRedPack(client, merchant("0123456789abcdef0123456789abcdef"), redpack,
                "bill-002", APP_ID, FOLLOWER, CLIENT_IP), "return_code"));

        // asyncSendRedpack hands back control straight away; its result arrives later as a query
        // string on /notify.
        redpacks.asyncSendRedpack(client, merchant(API_KEY), redpack, "bill-003", APP_ID, FOLLOWER, CLIENT_IP, notifyUrl());
        String notice = notified.poll(20, TimeUnit.SECONDS);
        // The notice must carry a numeric send_listid as one of its parameters, along with
        // result_code=SUCCESS.
        assertTrue(notice, notice.matches("(.*&)?send_listid=\\d+(&.*)?") && notice.contains("result_code=SUCCESS"));
    }

    @Test
    public void transferSendsDeviceInfoAndExactFenAndForceCheckNeedsAName() throws Exception {
        // 0.30 yuan is the stand-in's minimum; a fen lost to rounding would be refused
        String paid = transfers.transfer(client, API_KEY, APP_ID, MCH_ID, "device-7", "trade-001", FOLLOWER,
                CorpTransferChecknameType.NoCheck, null, 0.3, "Refund", CLIENT_IP);
        assertEquals("SUCCESS", node(paid, "result_code"));
        // The device_info passed in must come back in the reply.
        assertEquals("device-7", node(paid, "device_info"));
        assertTrue(StringUtils.isNotBlank(node(paid, "payment_no")));

        // With ForceCheck, a blank name makes transfer return null.
        assertNull(transfers.transfer(client, API_KEY, APP_ID, MCH_ID, null, "trade-002", FOLLOWER,
                CorpTransferChecknameType.ForceCheck, " ", 2.0, "Refund", CLIENT_IP));

        // With a name given, the forced check passes, and the notice carries the trade number and
        // a numeric payment_no.
        transfers.asyncTransfer(client, API_KEY, APP_ID, MCH_ID, null, "trade-003", FOLLOWER,
                CorpTransferChecknameType.ForceCheck, "Li Lei", 2.0, "Refund", CLIENT_IP, notifyUrl());
        String notice = notified.poll(20, TimeUnit.SECONDS);
        assertTrue(notice, notice.contains("partner_trade_no=trade-003") && notice.matches("(.*&)?payment_no=\\d+(&.*)?"));
        // a transfer refused before any request is notified too
        transfers.asyncTransfer(client, API_KEY, APP_ID, MCH_ID, null, "trade-004", FOLLOWER,
                CorpTransferChecknameType.ForceCheck, null, 2.0, "Refund", CLIENT_IP, notifyUrl());
        // The refusal is reported as FAIL with an empty result_msg.
        assertEquals("result_code=FAIL&result_msg=", notified.poll(20, TimeUnit.SECONDS));
    }
}
