/*
 * Stand-in for the host platform's batch helper: hands a list on in batches.
 */
package kd.bos.base.utils;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class BaseBatchHandler {
    private static final int BATCH_SIZE = 1000;

    public static <T> void handle(List<T> items, Consumer<List<T>> handler) {
        handle(items, BATCH_SIZE, handler);
    }

    public static <T> void handle(List<T> items, int batchSize, Consumer<List<T>> handler) {
        for (int from = 0; from < items.size(); from += batchSize) {
            handler.accept(items.subList(from, Math.min(from + batchSize, items.size())));
        }
    }

    /** Batches whose handler answers something; the answers are dropped. */
    public static <T, R> void handle(List<T> items, int batchSize, Function<List<T>, R> handler) {
        handle(items, batchSize, (Consumer<List<T>>) handler::apply);
    }
}
