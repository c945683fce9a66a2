package com.telbevik.naaperusuryaindiasongs;

/**
 * A running track-info fetch, kept by the screens so that cancelling the progress dialog can stop
 * it. The fetch tasks are AsyncTasks, whose own cancel(boolean) fulfils this; a cancelled task
 * calls back nothing.
 */
interface TrackInfoTask {

	boolean cancel(boolean mayInterrupt);

}
