/*
 * Loads view animations from XML resources. getAnimation loads one through the framework and
 * overrides its duration. createAnimation instead parses the XML itself, building the same alpha,
 * scale, rotate, translate and set tree. Each leaf animation is an anonymous subclass that
 * forwards every frame's interpolated time and Transformation to a TransformListener after the
 * normal transformation is applied, so callers can react per frame.
 */
package com.cybetec.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AnimUtils {
    public static Animation getAnimation(Context ctx, int res, int duration) {
        Animation anim = AnimationUtils.loadAnimation(ctx, res);
        anim.setDuration(duration);
        return anim;
    }


    /**
     * Called on every animation frame, after the built-in transformation has already filled t.
     */
    public interface TransformListener {
        void transform(float interpolatedTime, Transformation t);
    }


    /**
     * Any parsing failure, including an unknown tag, is caught and returned as null. The parser is
     * closed in every case. listener must be non-null whenever the XML holds leaf tags, because
     * each frame calls it unconditionally.
     */
    public static Animation createAnimation(final Context ctx, int animId, final TransformListener listener) {
        XmlResourceParser parser = ctx.getResources().getAnimation(animId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            return createAnimationFromXml(ctx, parser, null, attrs, listener);
        } catch (Exception e) {
            return null;
        } finally{
            if (parser != null) {
                parser.close();
            }
        }
    }

    private static Animation createAnimationFromXml(
            final Context context, XmlPullParser parser,
            AnimationSet parent, AttributeSet attrs, final TransformListener listener) throws XmlPullParserException, IOException {

        Animation anim = null;

        int type;
        int depth = parser.getDepth();

        // Reads tokens until the END_TAG that closes the element at the starting depth, or until
        // the document ends. A nested call therefore consumes exactly the children of its set.
        while (((type=parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {

            if (type != XmlPullParser.START_TAG) {
                continue;
            }

            String  name = parser.getName();
            // A set recurses with itself as parent, so its children are added to it. Leaves inside
            // the set still report to the same listener.
            if (name.equals("set")) {
                anim = new AnimationSet(context, attrs);
                createAnimationFromXml(context, parser, (AnimationSet)anim, attrs, listener);
            } else if (name.equals("alpha")) {
                anim = new AlphaAnimation(context, attrs) {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        listener.transform(interpolatedTime, t);
                    }
                };
            } else if (name.equals("scale")) {
                anim = new ScaleAnimation(context, attrs) {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        listener.transform(interpolatedTime, t);
                    }
                };
            } else if (name.equals("rotate")) {
                anim = new RotateAnimation(context, attrs) {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        listener.transform(interpolatedTime, t);
                    }
                };
            } else if (name.equals("translate")) {
                anim = new TranslateAnimation(context, attrs)  {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        super.applyTransformation(interpolatedTime, t);
                        listener.transform(interpolatedTime, t);
                    }
                };
            } else {
                throw new RuntimeException("Unknown animation name: " + parser.getName());
            }

            // At the top level parent is null, and the method returns the last root element
            // parsed.
            if (parent != null) {
                parent.addAnimation(anim);
            }
        }

        return anim;
    }
}
