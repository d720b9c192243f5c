/*
 * Represents the design metadata of an image control, assembled through the nested Builder. Each
 * Builder setter writes straight into one HRImageAp instance, and build returns that instance.
 * Height and width are wrapped as LocaleString values, and the key is fixed when the Builder is
 * created.
 */
package kd.hr.hbp.common.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ImageAp;

/**
 * 图片控件设计，由 Builder 逐项设置后生成
 */
public class HRImageAp extends ImageAp {

    public static class Builder {

        /**
         * This is the single instance that every setter changes; build returns the same object
         * each time, so setters called after build still change what was returned.
         */
        private final HRImageAp imageAp = new HRImageAp();

        public Builder(String key) {
            imageAp.setKey(key);
        }

        public Builder setHeight(String height) {
            imageAp.setHeight(new LocaleString(height));
            return this;
        }

        public Builder setWidth(String width) {
            imageAp.setWidth(new LocaleString(width));
            return this;
        }

        public Builder setGrow(int grow) {
            imageAp.setGrow(grow);
            return this;
        }

        public Builder setShrink(int shrink) {
            imageAp.setShrink(shrink);
            return this;
        }

        public Builder setRadius(String radius) {
            imageAp.setRadius(radius);
            return this;
        }

        public Builder setImageKey(String imageKey) {
            imageAp.setImageKey(imageKey);
            return this;
        }

        /**
         * Builds a new Style that holds only the top margin and replaces any style already on the
         * control, so any style set before this call is lost.
         */
        public Builder setMarginTop(String marginTop) {
            Margin margin = new Margin();
            margin.setTop(marginTop);
            Style style = new Style();
            style.setMargin(margin);
            imageAp.setStyle(style);
            return this;
        }

        public Builder setClickable(boolean clickable) {
            imageAp.setClickable(clickable);
            return this;
        }

        public HRImageAp build() {
            return imageAp;
        }
    }
}
