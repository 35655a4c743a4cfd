package org.beltavex.sdp.appengine.messaging;

import java.util.Date;

import javax.jbi.messaging.MessageExchange;

/**
 * Groups the exchanges of one session: one root exchange plus request exchanges keyed by exchange
 * ID.
 */
public interface MessageSession {
	/**
	 * Set the root MessageExchange
	 */
	public void setRootExchange(MessageExchange root);
	
	/**
	 * 向Session容器中添加一个ME
	 */
	public void addRequestExchange(String id, MessageExchange request);
	
	/**
	 * 获取入口的MessageExchange
	 * 
	 */
	public MessageExchange getRootExchange();
	
	/**
	 * 获取与exchange ID相应的request exchange
	 */
	public MessageExchange getRequestExchange(String ID);
	
	public Date getStartDate();

	/**
	 * Justify whether the MessageExchange is belongs to this session.
	 */
	public boolean isBelongs(MessageExchange me);
	
	public ExchangeContext getContext();

	public String getSessionID();
}
