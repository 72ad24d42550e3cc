/*
 * One shared fixed pool of four daemon threads, each named pmgt-project-report; tasks beyond four
 * wait in the pool's queue.
 */
package kd.pmgt.pmbs.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 工程项目线程池：线程为守护线程，不阻止程序退出
 */
public class PmgtThreadPools {

    public static final ExecutorService PROJECT_REPORT_POOL = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "pmgt-project-report");
        thread.setDaemon(true);
        return thread;
    });
}
