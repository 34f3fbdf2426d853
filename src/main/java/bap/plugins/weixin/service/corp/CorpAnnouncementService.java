/*
 * Sends corporate application messages. Each push method has buildCommon set the shared recipient,
 * message type and agent fields, attaches one type-specific payload object, and hands the
 * serialized JSON to post. post adds the access token as a query parameter, calls
 * CommonInterfaceService.getJsonByPost against the send URL, and turns the reply into a boolean.
 * No state is kept between calls apart from the injected interface service.
 */
package bap.plugins.weixin.service.corp;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.domain.message.MessageType;
import bap.plugins.weixin.domain.message.msg.ImageTextMessage;
import bap.plugins.weixin.service.CommonInterfaceService;
import bap.plugins.weixin.util.JsonUtil;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CorpAnnouncementService {

	private static final Logger logger = LoggerFactory
			.getLogger(CorpAnnouncementService.class);

	@Autowired
	private CommonInterfaceService commonInterfaceService;

	public boolean pushText(String access_token, boolean toall,
			List<String> userids, List<Integer> departmentIds, List<String> tags, Integer agentId, String msg) {
		JsonObject json = buildCommon(toall, userids, departmentIds, tags,agentId,
				MessageType.TEXT);
		json.add("text", JsonUtil.buildJson("content", msg));
		return post(access_token, json.toString());
	}

	public boolean pushImage(String access_token, boolean toall,
			List<String> userids,List<Integer> departmentIds, List<String> tags, Integer agentId,String media_id) {
		JsonObject json = buildCommon(toall, userids, departmentIds, tags,agentId,
				MessageType.IMAGE);
		json.add("image", JsonUtil.buildJson("media_id", media_id));
		return post(access_token, json.toString());
	}

	public boolean pushVoice(String access_token, boolean toall,
			List<String> userids,List<Integer> departmentIds, List<String> tags, Integer agentId,String media_id) {
		JsonObject json = buildCommon(toall, userids, departmentIds, tags,agentId,
				MessageType.VOICE);
		json.add("voice", JsonUtil.buildJson("media_id", media_id));
		return post(access_token, json.toString());
	}

	public boolean pushVideo(String access_token, boolean toall,
			List<String> userids,List<Integer> departmentIds, List<String> tags,Integer agentId, String media_id,
			String title, String description) {
		JsonObject json = buildCommon(toall, userids, departmentIds, tags,agentId,
				MessageType.VIDEO);
		// Guava's ImmutableMap.Builder throws a NullPointerException on null values, so media_id,
		// title and description must all be non-null. The map is serialized and parsed back to get
		// a JsonElement for json.add.
		json.add(
				"video",
				JsonUtil.parseString(JsonUtil.buildJsonStr(new ImmutableMap.Builder<String, Object>()
						.put("media_id", media_id).put("title", title).put("description", description)
						.build())));
		return post(access_token, json.toString());
	}

	public boolean pushFile(String access_token, boolean toall,
			List<String> userids,List<Integer> departmentIds, List<String> tags, Integer agentId,String media_id) {
		JsonObject json = buildCommon(toall, userids, departmentIds, tags,agentId,
				MessageType.FILE);
		json.add("file", JsonUtil.buildJson("media_id", media_id));
		return post(access_token, json.toString());
	}

	public boolean pushTextcard(String access_token, boolean toall,
			List<String> userids,List<Integer> departmentIds, List<String> tags, Integer agentId,String url, String title, String description) {
		JsonObject json = buildCommon(toall, userids, departmentIds, tags,agentId,
				MessageType.TEXT_CARD);
		// Same null rule as the video payload: url, title and description must be non-null or the
		// builder throws.
		json.add(
				"textcard",
				JsonUtil.parseString(JsonUtil.buildJsonStr(new ImmutableMap.Builder<String, Object>()
						.put("url", url).put("title", title).put("description", description)
						.build())));
		return post(access_token, json.toString());
	}

	public boolean pushNews(String access_token, boolean toall, List<String> userids, List<Integer> departmentIds, List<String> tags,
			Integer agentId, List<ImageTextMessage> items) {
		JsonObject json = buildCommon(toall, userids, departmentIds, tags,agentId,
				MessageType.NEWS);
		// Each ImageTextMessage becomes one article object, in list order. An empty list yields an
		// empty array, and a null list throws on size(). A null title, desc, url or picUrl throws
		// from the map builder.
		JsonArray array = new JsonArray();
		for (int i = 0; i < items.size(); i++) {
			array.add(JsonUtil.parseString(JsonUtil.buildJsonStr(new ImmutableMap.Builder<String, Object>()
					.put("title", items.get(i).getTitle()).put("description", items.get(i).getDesc())
					.put("url", items.get(i).getUrl()).put("picurl", items.get(i).getPicUrl())
					.build())));
		}
		// The array ends up nested as news.articles in the request body.
		json.add("news", JsonUtil.buildJson("articles", array));
		return post(access_token, json.toString());
	}

	/* 构造接收者、消息类型和应用id等公共字段 */
	private JsonObject buildCommon(boolean toall, List<String> userids, List<Integer> departmentIds, List<String> tags,
			Integer agentId, MessageType type) {
		JsonObject json = new JsonObject();
		// toall overrides the three lists: they are ignored and touser is the literal @all.
		if (toall) {
			json.addProperty("touser", "@all");
		} else {
			// Each non-empty list becomes a '|'-joined string. For example, userids [a, b] gives
			// touser "a|b" and departmentIds [2, 5] gives toparty "2|5". Empty or null lists add
			// no field, so with toall false and all three empty, no recipient field is sent.
			if (CollectionUtils.isNotEmpty(userids)) {
				json.addProperty("touser", Joiner.on("|").join(userids));
			}
			if(CollectionUtils.isNotEmpty(departmentIds)){
				json.addProperty("toparty", Joiner.on("|").join(departmentIds));
			}
			if (CollectionUtils.isNotEmpty(tags)) {
				json.addProperty("totag", Joiner.on("|").join(tags));
			}
		} 
		json.addProperty("msgtype", type.value());
		json.addProperty("agentid", agentId);
		return json;
	}

	public boolean post(String access_token, String body) {
		// A blank token or body returns false at once, with no remote call and no log line.
		if (StringUtils.isNotBlank(access_token) && StringUtils.isNotBlank(body)) {
			Map<String, String> params = new ImmutableMap.Builder<String, String>().put("access_token",
					access_token).build();
			JsonObject jsonByPost = commonInterfaceService.getJsonByPost(
					AppConstants.CORP_SEND_ANNOUNCEMENT_URL, params, body);
			// Only an explicit errcode of 0 counts as success. getInt's default of -1 makes a
			// reply without errcode a failure, and a null reply also fails.
			if ((jsonByPost != null)
					&& (JsonUtil.getInt(jsonByPost, "errcode", -1) == 0))
				return true;
			// Failures are logged at info level with the whole reply, which prints as null when
			// nothing came back.
			logger.info(" send announcement fail cause " + jsonByPost);
		}
		return false;
	}
}
