/*
 * Fluent builder for a Redpack: newBuilder creates one Redpack, each setter writes a field on it
 * and returns the builder for chaining, and build hands back that same instance. A setter called
 * after build therefore still changes the returned object, and repeated build calls return the
 * same object.
 */
package bap.plugins.weixin.service.pay;

import bap.plugins.weixin.config.AppConstants;
import bap.plugins.weixin.domain.pay.Redpack;

/**
 * 红包信息建造者
 */
public final class RedpackBuilder {
	private Redpack redpack;
	
	private RedpackBuilder() {
		this.redpack=new Redpack();
	}
	
	public static RedpackBuilder newBuilder(){
		return new RedpackBuilder();
	}
	
	
	public RedpackBuilder setWishing(String wishing){
		this.redpack.setWishing(wishing);
		return this;
	}
	
	public RedpackBuilder setActName(String actName){
		this.redpack.setActName(actName);
		return this;
	}
	
	public RedpackBuilder setRemark(String remark){
		this.redpack.setRemark(remark);
		return this;
	}
	
	public RedpackBuilder setTotalNum(int totalNum){
		this.redpack.setTotalNum(totalNum);
		return this;
	}
	public RedpackBuilder setTotalAmount(Double totalAmount){
		this.redpack.setTotalAmount(totalAmount);
		return this;
	}
	
	
	public RedpackBuilder setSceneId(String sceneId){
		this.redpack.setSceneId(sceneId);
		return this;
	}
	/**
	 * Stores the enum's value rather than the enum itself.
	 */
	public RedpackBuilder setRedpacketType(AppConstants.RedpackType type){
		this.redpack.setRedpacketType(type.getValue());
		return this;
	}
	
	public RedpackBuilder setAmtType(String amtType){
		this.redpack.setAmtType(amtType);
		return this;
	}
	
	public Redpack build(){
		return this.redpack;
	}
}
