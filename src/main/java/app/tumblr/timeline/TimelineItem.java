package app.tumblr.timeline;

/**
 * Base of the items a timeline holds (Post).
 */
public abstract class TimelineItem {
}
