package net.sourceforge.midevio.jms;

import net.sourceforge.midevio.process.Processor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.CFlowCounter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Pushes the in-use stream count after any Processor, including subclasses, runs init() or
 * shutdown().
 */
@Aspect
public class JmsInUseStreamAspect
{
    private static final Logger logger = LoggerFactory.getLogger(JmsInUseStreamAspect.class);

    // what weaving would add: the advice execution counter, the singleton and its advice method
    public static final CFlowCounter ajc$cflowCounter$0 = new CFlowCounter();

    private static final JmsInUseStreamAspect ajc$perSingletonInstance = new JmsInUseStreamAspect();

    public static JmsInUseStreamAspect aspectOf()
    {
        return ajc$perSingletonInstance;
    }

    public void ajc$after$net_sourceforge_midevio_jms_JmsInUseStreamAspect$1$3be45ddc(Processor processor, JoinPoint thisJoinPoint)
    {
        ajc$cflowCounter$0.inc();
        try
        {
            sendUpdateAfterStreamChange(processor, thisJoinPoint);
        }
        finally
        {
            ajc$cflowCounter$0.dec();
        }
    }

    @Autowired
    private JmsInUseStreamsSender m_sender;
    
    @Pointcut(value="(execution(* net.sourceforge.midevio.process.Processor+.shutdown()) && this(processor))",argNames="processor")
    void streamStopped(Processor processor)
    {}
    
    @Pointcut(value="(execution(* net.sourceforge.midevio.process.Processor+.init()) && this(processor))",argNames="processor")
    void streamStarted(Processor processor)
    {}
    
    @After(value="((streamStopped(processor) || streamStarted(processor)) && !cflow(adviceexecution(* *)))",argNames="processor")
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
