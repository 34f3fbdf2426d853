/*
 * Request helpers: they spot the micromessenger in-app browser from User-Agent, take the client IP
 * from X-Forwarded-For or the socket address, make random alphanumeric strings, and build
 * signatures. The signature methods sort parameters by key, join them as k=v&k=v, then hash the
 * result, with MD5 plus an appended key or with SHA-1.
 */
package bap.plugins.weixin.util;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.hash.Hashing;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

public class ToolUtil {

	public static boolean isWxbrowser(HttpServletRequest request) {
		// A missing header becomes "" so toLowerCase cannot fail, and lowercasing makes the match
		// case-insensitive.
		String ua = StringUtils.defaultString(request.getHeader("User-Agent")).toLowerCase();
		if (ua.indexOf("micromessenger") > 0) {// 是微信浏览器
			return true;
		} else {
			// 不是微信浏览器
			return false;
		}
	}

	public static String genRondamStr(int length) {
		return RandomStringUtils.randomAlphanumeric(length);
	}

	public static String genSign(Map<String, String> map, String key) {
		String sign = null;
		if (map != null && StringUtils.isNotBlank(key)) {
			// TreeMap sorts keys in String order; {b=2, a=1} with key k gives "a=1&b=2&key=k",
			// hashed to uppercase MD5 hex. Keys and values must be non-null, as TreeMap and Joiner
			// reject null.
			TreeMap<String, String> treeMap = new TreeMap<String, String>(map);
			String join = Joiner.on("&").withKeyValueSeparator("=").join(treeMap);
			join += "&key=" + key;
			sign = DigestUtils.md5Hex(join).toUpperCase();
		}
		return sign;
	}
	
	public static String genSignWithSha1(Map<String, String> map) {
		String sign = null;
		if (map != null) {
			TreeMap<String, String> treeMap = new TreeMap<String, String>(map);
			String join = Joiner.on("&").withKeyValueSeparator("=").join(treeMap);
			// Same sorted join but with no key appended, hashed as UTF-8 to lowercase SHA-1 hex.
			sign = Hashing.sha1().hashString(join, Charsets.UTF_8).toString().toLowerCase();
		}
		return sign;
	}

	public static String getIP(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (StringUtils.isBlank(ip) ||
				StringUtils.endsWithIgnoreCase("unknown", ip)) {
			ip = request.getRemoteAddr();
		}
		return ip;
	}

	public static String getFirstSingleIp(HttpServletRequest request) {
		String ips = StringUtils.trimToEmpty(getIP(request));
		String ip = StringUtils.split(ips, ",")[0];
		ip = StringUtils.trimToEmpty(ip);
		return ip;
	}

}
