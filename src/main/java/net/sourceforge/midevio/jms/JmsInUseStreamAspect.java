/*
 * Publishes the live stream count after any Processor, or subtype, finishes init() or shutdown(),
 * by calling the injected sender; processors reporting isArchive() are skipped. Both pointcuts
 * bind the intercepted processor as the advice argument, and the cflow(adviceexecution())
 * exclusion stops join points reached from within advice from sending further updates.
 */
package net.sourceforge.midevio.jms;

import net.sourceforge.midevio.process.Processor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Aspect
public class JmsInUseStreamAspect
{
    private static final Logger logger = LoggerFactory.getLogger(JmsInUseStreamAspect.class);

    @Autowired
    private JmsInUseStreamsSender m_sender;
    
    @Pointcut(value="(execution(* net.sourceforge.midevio.process.Processor+.shutdown()) && this(processor))",argNames="processor")
    void streamStopped(Processor processor)
    {}
    
    @Pointcut(value="(execution(* net.sourceforge.midevio.process.Processor+.init()) && this(processor))",argNames="processor")
    void streamStarted(Processor processor)
    {}
    
    /**
     * After advice runs whether the method returns or throws, so a failed init or shutdown still
     * sends an update.
     */
    @After(value="((streamStopped(processor) || streamStarted(processor)) && !cflow(adviceexecution()))",argNames="processor")
    public void sendUpdateAfterStreamChange(Processor processor, JoinPoint thisJoinPoint)
    {
        // archive processors are not counted as in use streams
        if (!processor.isArchive())
        {
            logger.debug("Sending in use streams update for precessor {} at joinpoint {}", processor, thisJoinPoint);
            m_sender.sendStreamsUpdate();
        }
    }

}
