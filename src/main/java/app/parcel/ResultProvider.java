package app.parcel;

import tasks.ResultTask;

/**
 * A model that provides a {@link Result}, obtained by calling {@link #getResult()}.
 */
public interface ResultProvider {

    /**
     * Returns the {@link ResultTask} that yields the {@link Result} of this {@code ResultProvider}.
     */
    ResultTask<Result> getResult();
}
