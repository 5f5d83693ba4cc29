package app.gateway;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool that gateway requests run on, off the UI thread. LoginActivity and MainActivity replace
 * it with a new pool when they start, and MainActivity shuts it down when it releases its
 * resources.
 */
public class ExecutorHolder {

    public static ExecutorService executor = Executors.newCachedThreadPool();
}
