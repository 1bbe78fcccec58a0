package org.quatavex.marimite;

import java.util.Arrays;
import java.util.Random;

/**
 * The library's example: an application that times work of its own until it is stopped (Ctrl-C).
 * It is also the server that the viewer connects to.
 */
public class Example {
    public static void main(String[] args) throws InterruptedException {
        MarimiteConfig.start();
        MarimiteConfig.exportPlatformMBeanServer();
        System.out.println("Lapping the sections \"begin - sleep\", \"sleep - end\" and \"sort - sorted\". Stop with Ctrl-C.");

        Random random = new Random();
        while(true){
            Stopwatch.start("begin");
            Thread.sleep(random.nextInt(10));
            Stopwatch.lap("sleep");
            Thread.sleep(random.nextInt(3));
            Stopwatch.lap("end");

            LocalStopwatch local = new LocalStopwatch("sort");
            int[] numbers = new int[random.nextInt(200000)];
            for(int i = 0; i < numbers.length; i++){
                numbers[i] = random.nextInt();
            }
            Arrays.sort(numbers);
            local.lap("sorted");
        }
    }
}
