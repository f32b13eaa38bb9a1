package com.welbera.sge.log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class LogFactory {

    /**
     * 日志名称
     */
    public static final String logName = "sge-hsm-sydapi-log";
    /**
     * 日志等级0-3
     */
    public static int iLogLevel = 0;
    /**
     * 日志等级与log4j级别的对应关系
     */
    private static final Level[] levels = new Level[]{Level.OFF, Level.ERROR,
            Level.INFO, Level.DEBUG};

    /**
     * Default directory, replaced by createLogger. The file name is appended directly, so the path
     * must end with a separator.
     */
    private static String pcLogPath = "./sydapi-logs/";

    private LogFactory() {
    }

    /**
     * 初始化log4j的配置, 使得log4j创建.
     * 日志文件名带有启动当天的日期
     */
    public static void start() {
        // Changes the running log4j configuration in place. Existing Logger objects pick up the
        // changes only after updateLoggers().
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        // A log already started is stopped first; else its appender and logger keep their places.
        if (null != config.getAppender(logName)) {
            stop();
        }

        Layout<?> layout = PatternLayout.createLayout(
                "[%level{DEBUG=3, INFO=2, ERROR=1, OFF=0}: %d{ISO8601} <%thread>] %message%n%throwable",
                null, config, null, null, true, false, null, null);
        SizeBasedTriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy("10MB");
        SimpleDateFormat format =new SimpleDateFormat("yyyy-MM-dd");
        // The file name carries the date of the start() call as sydapi_yyyy-MM-dd.log. A run that
        // goes past midnight keeps writing to the same file. At 10MB the file rolls over to
        // sydapi_yyyy-MM-dd.N.log. The appender name is the one stop() looks up.
        String logFile = pcLogPath + "sydapi_" + format.format(new Date());
        Appender rotatingfile = RollingFileAppender.createAppender(String.format(logFile + ".log"),
                logFile + ".%i.log", "true",
                logName, "true", null, null, policy, null, layout, null,
                "true", null, null, config);
        // The appender is started before it is attached, so it can take events as soon as the
        // loggers are updated.
        rotatingfile.start();
        config.addAppender(rotatingfile);

        // 单添加到 sge-hsm-sydapi-log
        AppenderRef ref = AppenderRef.createAppenderRef(logName, levels[iLogLevel], null);
        AppenderRef[] refs = new AppenderRef[]{ref};
        // Additivity "false" keeps these events out of the root logger's appenders.
        LoggerConfig loggerConfig = LoggerConfig.createLogger("false", levels[iLogLevel], logName, "true", refs, null, config, null );
        loggerConfig.addAppender(rotatingfile, levels[iLogLevel], null);
        config.addLogger(logName, loggerConfig);

        // Without this call, loggers obtained earlier keep the old configuration.
        ctx.updateLoggers();
    }

    /**
     * 停止日志输出并移除sge-hsm-sydapi-log的配置
     */
    public static void stop() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();
        // Requires a prior start(). Otherwise getAppender returns null.
        config.getAppender(logName).stop();
        // Unregistered, so that a later start() registers its own appender and stop() finds it.
        config.getAppenders().remove(logName);
        config.getLoggerConfig(logName).removeAppender(logName);
        config.removeLogger(logName);
        ctx.updateLoggers();
    }

    /**
     * 获取日志level
     *
     * @return 日志等级0-3
     */
    public static int getiLogLevel() {
        return iLogLevel;
    }

    /**
     * 按给定目录和等级创建日志
     *
     * @param pcPath 日志存放目录，例如 ./sydapi-logs/
     * @param iLevel 日志等级0-3
     */
    public static Logger createLogger(String pcPath, int iLevel) {
        // Both fields must be set before start(), which reads them.
        pcLogPath = pcPath;
        iLogLevel = iLevel;
        start();
        return LogManager.getLogger(logName);
    }

    /**
     * 返回log对象
     *
     * @return sge-hsm-sydapi-log日志对象
     */
    public static Logger getLogger() {
        return LogManager.getLogger(logName);
    }
}
