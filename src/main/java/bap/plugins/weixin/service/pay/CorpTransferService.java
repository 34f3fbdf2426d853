/*
 * Pays money to one user's openid through the pay API and can report the outcome to a callback
 * URL. transfer checks the required inputs, converts the yuan amount to fen and signs a parameter
 * map with the API key. It then fills the XML template with the same values and posts it over
 * HTTPS with the supplied client. asyncTransfer runs transfer on a shared executor. When that
 * finishes, it maps the returned XML or the thrown error to a small result map and sends it to
 * notifyUrl through getJson.
 */
package bap.plugins.weixin.service.pay;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.service.CommonInterfaceService;
import bap.plugins.weixin.util.ExecutorUtil;
import bap.plugins.weixin.util.ToolUtil;
import bap.plugins.weixin.util.XMLUtil;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 企业付款服务
 */
@Service
public class  CorpTransferService {
	private static final Logger       logger = LoggerFactory.getLogger(CorpTransferService.class);
	
	/**
	 * The placeholders must stay in step with the String.format arguments in transfer: twelve
	 * slots in this order, with sign last.
	 */
	private String Template = "<xml>" + "\n"
			                  +"<mch_appid>%s</mch_appid>"+ "\n"
			                  +"<mchid>%s</mchid>"+ "\n"
			                  +"<device_info>%s</device_info>"+ "\n"
			                  +"<nonce_str>%s</nonce_str>"+ "\n" 
			                  +"<partner_trade_no>%s</partner_trade_no>"+ "\n"
			                  +"<openid>%s</openid>"+ "\n"
			                  +"<check_name>%s</check_name>"+ "\n"
			                  +"<re_user_name>%s</re_user_name>"+ "\n"
			                  +"<amount>%s</amount>"+ "\n"
			                  +"<desc>%s</desc>"+ "\n"
			                  +"<spbill_create_ip>%s</spbill_create_ip>"+ "\n"
			                  +"<sign>%s</sign>" + "\n"
			                  +"</xml>";
	@Autowired
	private CommonInterfaceService commonInterfaceService;

	/**
	 * 微信请求企业付款
	 * @param httpClient 请求客户端
	 * @param apiKey 商户的秘钥
	 * @param appid 商户申请的APPID
	 * @param mchId 商户号
	 * @param device_info 商户号相关信息
	 * @param billNo 订单号
	 * @param openid 员工openid
	 * @param type 校验用户姓名选项
	 * @param re_user_name 收款用户姓名
	 * @param amount 微信打款金额, 单位元
	 * @param desc 企业付款操作说明信息
	 * @param clientIp 发送方IP
	 * @return
	 * @throws IOException 
	 */
	public String transfer(CloseableHttpClient httpClient,String apiKey,String appid,String mchId,String device_info,String billNo,String openid,AppConstants.CorpTransferChecknameType type,String re_user_name,Double amount,String desc,String clientIp) throws IOException{
		// Stays null, meaning no request was sent, when any check below fails.
		String res=null;
		// Blank optional fields become empty strings, so the template prints empty tags instead of
		// the text null.
		device_info= StringUtils.isBlank(device_info)?"":device_info;
		re_user_name= StringUtils.isBlank(re_user_name)?"":re_user_name;
		
		
		// Every listed field must be non-blank and amount must be positive; otherwise nothing is
		// posted and null is returned.
		if(StringUtils.isNotBlank(appid)&&StringUtils.isNotBlank(mchId)&& StringUtils.isNotBlank(billNo)&&StringUtils.isNotBlank(openid)&&amount>0&&StringUtils.isNotBlank(desc)&&StringUtils.isNotBlank(clientIp) ){
			// With either name-check option the payee name is required; any other option clears
			// it, so it is left out of the signature and sent as an empty tag.
			switch (type) {
			case ForceCheck:
			case OptionCheck:
				if(StringUtils.isBlank(re_user_name)){
					logger.info("re_user_name must not null ");
					return res;
				}
				break;
		
			default:
				re_user_name="";
				break;
			}
			
			
			// BigDecimal.valueOf uses the double's shortest decimal form, so 12.34 becomes exactly
			// 1234 fen; intValue drops any fraction of a fen, so 1.005 gives 100.
			BigDecimal bigDecimal=BigDecimal.valueOf(amount);
			Integer money = bigDecimal.multiply(new BigDecimal("100")).intValue();//打款金额,以分为单位
			
			
			// These fields, plus the optional ones added below, are exactly what the signature
			// covers.
			ImmutableMap.Builder<String, String> builder=new ImmutableMap.Builder()
					                                                   .put("mch_appid", appid)
					                                                   .put("mchid", mchId)
					                                                   .put("nonce_str", ToolUtil.genRondamStr(32))
					                                                   .put("partner_trade_no", billNo)
					                                                   .put("openid", openid)
					                                                   .put("check_name", type.getValue())
					                                                   .put("amount", money.toString())
					                                                   .put("desc", desc)
					                                                   .put("spbill_create_ip", clientIp);
			// Optional fields join the signed map only when non-blank, while the template always
			// emits their tags.
			if(StringUtils.isNotBlank(device_info)){
				builder.put("device_info", device_info);
			}
			if(StringUtils.isNotBlank(re_user_name)){
				builder.put("re_user_name", re_user_name);
			}
			
			String sign = ToolUtil.genSign(builder.build(), apiKey);
			// build() is called again only to read back the nonce generated above, so the XML
			// carries the nonce that was signed; money is the fen amount, not the yuan input.
			String content=String.format(Template, 
					                     appid,
					                     mchId,
					                     device_info,
					                     builder.build().get("nonce_str"),
					                     billNo,
					                     openid,
					                     type.getValue(),
					                     re_user_name,
					                     money,
					                     desc,
					                     clientIp,
					                     sign);
			// The raw response body is returned unparsed, and the async callback reads return_code
			// and result_code from it.
			res=commonInterfaceService.httpsByPost(httpClient,AppConstants.CORP_TRANSFER_URL, content);
		}
		return res;
	}
	
	/**
	 * 异步企业付款，结果通知到notifyUrl
	 */
	public void asyncTransfer(final CloseableHttpClient httpClient,final String apiKey,final String appid,final String mchId,final String device_info,final String billNo,final String openid,final AppConstants.CorpTransferChecknameType type,final String re_user_name,final Double amount,final String desc,final String clientIp,final String notifyUrl) throws IOException{
		// transfer runs on the shared executor thread; the caller returns at once and learns the
		// outcome only through notifyUrl.
		ListenableFuture<String> future=ExecutorUtil.taskExecutorService.submit(new Callable<String>() {
			public String call() throws Exception {
				return transfer(httpClient, apiKey, appid, mchId, device_info, billNo, openid, type, re_user_name, amount, desc, clientIp);
			}
		});
		
		Futures.addCallback(future, new FutureCallback<String>() {
			// One builder per callback instance; only one of onSuccess or onFailure runs, so no
			// key is put twice, which ImmutableMap's build would reject.
			ImmutableMap.Builder<String, String> builder=new ImmutableMap.Builder<String, String>();
			public void onSuccess(String result) {
				// A null result from a failed precondition reaches here too and is sent as FAIL.
				Document document = XMLUtil.parseXml(result);
				// return_code is checked first; result_code is consulted only when return_code is
				// SUCCESS, compared case-insensitively here but case-sensitively below.
				String return_code=XMLUtil.getNodeStr("return_code", document);
				// 返回通信标识成功
				if ("SUCCESS".equalsIgnoreCase(return_code)) {
					String result_code=XMLUtil.getNodeStr("result_code", document);
					// 结果标识成功
					if (result_code.equals("SUCCESS")) {
						// On success the notification carries the trade number, payment number and
						// payment time taken from the response.
						builder.put("partner_trade_no", XMLUtil.getNodeStr("partner_trade_no", document))
						       .put("result_code", XMLUtil.getNodeStr("result_code", document))
						       .put("payment_no", XMLUtil.getNodeStr("payment_no", document))
						       .put("payment_time", XMLUtil.getNodeStr("payment_time", document));
						
					}else{//失败
						// On a business failure, err_code_des from the response is sent as
						// result_msg.
						builder.put("result_code", XMLUtil.getNodeStr("result_code", document))
						       .put("result_msg", XMLUtil.getNodeStr("err_code_des", document));
					}
				}else{//失败
					// A non-SUCCESS return_code is reported as FAIL, and a null return_msg is sent
					// as an empty string.
					builder.put("result_code", "FAIL")
					       .put("result_msg", StringUtils.defaultString(XMLUtil.getNodeStr("return_msg", document)));
				}
				commonInterfaceService.getJson(notifyUrl, builder.build());
			}
			public void onFailure(Throwable t) {
				// Exceptions thrown by transfer, such as IOException from the post, arrive here;
				// the exception's toString is used when it has no message.
				builder.put("result_code","FAIL")
				       .put("result_msg",StringUtils.defaultString(t.getMessage(), t.toString()));
				commonInterfaceService.getJson(notifyUrl, builder.build());
			}
		});
	}
	
}
