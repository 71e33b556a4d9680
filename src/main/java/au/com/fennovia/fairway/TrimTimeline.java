/*
 * Builds and checks a trimmed clip window in milliseconds: suggest pads a confident phase estimate
 * into a Range, and retainsAnalysis tests whether a Range still covers a detected span.
 */
package au.com.fennovia.fairway;

public final class TrimTimeline {
    public record Range(long start, long end) {
        public Range(long start,long end){ if(start<0||end-start<250)throw new IllegalArgumentException("Keep at least 0.25 seconds");this.start=start;this.end=end;}
        public long duration(){return end-start;}
        public boolean contains(long time){return time>=start&&time<end;}
        public long toClip(long source){if(!contains(source))throw new IllegalArgumentException("Outside trimmed clip");return source-start;}
    }
    public static Range suggest(long duration,long backswingStart,long finishEnd,double confidence){
        if(confidence<.80||backswingStart<0||finishEnd<=backswingStart||finishEnd>duration)throw new IllegalArgumentException("No reliable complete phase estimate");
        // Pads 500 before and 750 after, clamped to the clip: duration 4000, backswing 300 and
        // finish 3500 give 0 to 4000.
        return new Range(Math.max(0,backswingStart-500),Math.min(duration,finishEnd+750));
    }
    /**
     * The end must exceed detectedEnd because Range excludes its end.
     */
    public static boolean retainsAnalysis(Range range,long detectedStart,long detectedEnd){return range.start()<=detectedStart&&range.end()>detectedEnd;}
}
