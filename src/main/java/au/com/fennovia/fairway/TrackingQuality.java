/*
 * Turns one frame of pose landmarks into a tracking sample or rejects it. visible screens
 * landmarks; sample and finishSample build Sample records from the shoulders, hips, feet and
 * wrists; angle measures a joint only when its three landmarks pass the same screen. Rejection
 * comes back as null or NaN, not as an exception.
 */
package au.com.fennovia.fairway;

public final class TrackingQuality {
    public record Sample(float wristY, float height, double confidence) {}
    // Each listed landmark must be confident, finite and away from the frame edges.
    public static boolean visible(SwingEngine.Point[] points, int... indices) {
        // Length 29 is the least that holds index 28, the highest landmark this class reads.
        if (points==null||points.length<29) return false;
        for(int index:indices){
            var point=points[index];
            if(point==null||!Float.isFinite(point.x())||!Float.isFinite(point.y())||!Float.isFinite(point.confidence())||point.confidence()<.65||point.x()<.04||point.x()>.96||point.y()<.04||point.y()>.96)return false;
        }
        return true;
    }
    // Landmarks: 11/12 shoulders, 23/24 hips, 27/28 feet, 15/16 wrists.
    public static Sample sample(SwingEngine.Point[] points,boolean downLine){
        if(!visible(points,11,12,23,24))return null;
        var leftFoot=visible(points,27);var rightFoot=visible(points,28);var leftHand=visible(points,15);var rightHand=visible(points,16);
        // Down-the-line views accept one visible foot, while other views need both; at least one
        // wrist is always required.
        if(!(downLine?leftFoot||rightFoot:leftFoot&&rightFoot)||!(leftHand||rightHand))return null;
        float feetY=leftFoot&&rightFoot?(points[27].y()+points[28].y())/2:points[leftFoot?27:28].y();
        float shoulderY=(points[11].y()+points[12].y())/2;
        var height=feetY-shoulderY;
        // Height is feet minus shoulders in frame units: shoulders at 0.30 and feet at 0.85 give
        // 0.55, which is kept.
        if(height<.20||height>.80)return null;
        // Two visible wrists are blended by confidence: y 0.40 at 0.8 and y 0.50 at 0.9 give
        // (0.32+0.45)/1.7 ≈ 0.453.
        float wristY=leftHand&&rightHand?(points[15].y()*points[15].confidence()+points[16].y()*points[16].confidence())/(points[15].confidence()+points[16].confidence()):points[leftHand?15:16].y();
        // The earlier checks guarantee at least six visible landmarks here, so used is never zero.
        double confidence=0;var used=0;for(var index:new int[]{11,12,23,24,27,28,15,16})if(visible(points,index)){confidence+=points[index].confidence();used++;}
        return new Sample(wristY,height,confidence/used);
    }
    public static Sample finishSample(SwingEngine.Point[] points,float height){
        if(!visible(points,11,12,23,24))return null;
        double confidence=0;for(var index:new int[]{11,12,23,24})confidence+=points[index].confidence();
        return new Sample(Float.NaN,height,confidence/4);
    }
    public static double angle(SwingEngine.Frame frame,int first,int center,int last){
        if(!visible(frame.points(),first,center,last))return Double.NaN;var points=frame.points();
        double firstLength=Math.hypot((points[first].x()-points[center].x())*frame.aspect(),points[first].y()-points[center].y());
        double lastLength=Math.hypot((points[last].x()-points[center].x())*frame.aspect(),points[last].y()-points[center].y());
        // Either arm shorter than 0.025, with x scaled by the aspect ratio, yields NaN.
        return Math.min(firstLength,lastLength)<.025?Double.NaN:SwingEngine.angle(points[first],points[center],points[last],frame.aspect());
    }
}
