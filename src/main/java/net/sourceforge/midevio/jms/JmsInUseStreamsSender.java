package net.sourceforge.midevio.jms;

import java.util.List;

import net.sourceforge.midevio.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jms.core.JmsTemplate;

/***
 * Listens for context events and sends the current number of open streams to the JMS server.
 * 
 * This listener pushes a counter indicating the number of streams currently active in the application:
 * an update is sent on application startup, application shutdown and when a live stream processor starts or stops
 *
 */
public class JmsInUseStreamsSender implements ApplicationListener, ApplicationContextAware
{
    private static final Logger logger = LoggerFactory.getLogger(JmsInUseStreamsSender.class);

    @Autowired
    private JmsTemplate m_jmsTemplate;
    
    @Autowired
    private Application m_application;
    
    private ApplicationContext m_applicationContext;
    
    public void sendStreamsUpdate()
    {
        List<String> streams = m_application.getLiveStreams();
        logger.debug("Sending {} ", streams);
        // Only the count is sent, to the template's default destination.
        m_jmsTemplate.convertAndSend(streams.size());        
    }
    
    @Override
    public void onApplicationEvent(ApplicationEvent event)
    {
        // Events from other contexts, such as child contexts, can reach this listener. Comparing
        // the source keeps updates to this bean's own context.
        if (event instanceof ContextRefreshedEvent && event.getSource().equals(m_applicationContext))
        {
            logger.debug("Refreshing application {}", event.getSource());
            sendStreamsUpdate();
        }
        else if (event instanceof ContextClosedEvent && event.getSource().equals(m_applicationContext))
        {
            logger.debug("Closing application {}", event.getSource());
            // On close it sends zero directly instead of asking the application for its live
            // streams.
            m_jmsTemplate.convertAndSend(0);
        }
    }


	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		m_applicationContext = applicationContext;
	}
}
