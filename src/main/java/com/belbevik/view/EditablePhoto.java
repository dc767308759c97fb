/*
 * Square view that shows a photo, or a placeholder drawable when no photo is set, inside a rounded
 * frame with a translucent dark border. Images arrive directly through setImage or asynchronously
 * through Universal Image Loader, which also toggles the host activity's progress indicator. The
 * framed bitmap is built lazily in onDraw and cached in framedPhoto; every change of image clears
 * that cache so the next draw rebuilds it at the current size.
 */
package com.belbevik.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.belbevik.R;
import com.belbevik.activity.AbstractFragmentActivity;
import com.belbevik.manager.ApplicationUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;

public class EditablePhoto extends View{

  /**
   * Loaded photo; when null the placeholder is framed instead.
   */
  private Bitmap image;

  private Drawable placeholder;

  /**
   * Cached output of createFramedPhoto; null means it must be rebuilt on the next onDraw.
   */
  private Bitmap framedPhoto;

  public EditablePhoto(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EditablePhoto, 0, 0);
    // Index 0 is the first attribute declared in the EditablePhoto styleable; if it is absent,
    // placeholder stays null.
    placeholder = ta.getDrawable(0);
    ta.recycle();

  }
  
  /**
   * Drops framedPhoto and asks for a redraw, so onDraw rebuilds the frame around the new image.
   */
  public void setImage(Bitmap image){
	  this.image = image;
	  framedPhoto = null;
	  invalidate();
  }

  public void loadImageThumb(Context context, final Uri imageUri) {
    // Resolves the content URI to a file path and loads it through the file scheme, so the EXIF
    // orientation branch below applies.
    File file = new File(ApplicationUtils.getFilePathFromContentUri(imageUri, context.getContentResolver()));

    loadImageThumb(ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath()), false );
  }

  public void loadImageThumb(String imageUri) {
    loadImageThumb(imageUri, false);
  }

  /**
   * big selects a 900 by 900 target size, otherwise 200 by 200; the progress indicator shown here
   * is hidden in each callback, whether loading succeeds, fails or is cancelled.
   */
  public void loadImageThumb(final String imageUri, boolean big) {
    if (getContext() instanceof AbstractFragmentActivity) {
      ((AbstractFragmentActivity) getContext()).showProgress();
    }

    ImageSize targetSize = new ImageSize(big ? 900 : 200, big ? 900 : 200);
    DisplayImageOptions opts = null;
    // local files honour EXIF orientation
    if (imageUri.startsWith("file:/")) {
      opts = new DisplayImageOptions.Builder().considerExifParams(true).build();
    }
    ImageLoader.getInstance().loadImage(imageUri, targetSize, opts, new SimpleImageLoadingListener() {
      @Override
      public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (getContext() instanceof AbstractFragmentActivity) {
          ((AbstractFragmentActivity) getContext()).hideProgress();
        }

        // The old framed bitmap is recycled only when the image actually changes; if the same
        // bitmap arrives again, the cached frame stays valid and is kept.
        if (image != loadedImage) {
          if (framedPhoto != null) {
            framedPhoto.recycle();
          }
          framedPhoto = null;
          image = loadedImage;
        }
        // postInvalidate rather than invalidate, since it can be called from any thread.
        postInvalidate();
      }

      @Override
      public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        if (getContext() instanceof AbstractFragmentActivity) {
          ((AbstractFragmentActivity) getContext()).hideProgress();
        }
      }

      @Override
      public void onLoadingCancelled(String imageUri, View view) {
        if (getContext() instanceof AbstractFragmentActivity) {
          ((AbstractFragmentActivity) getContext()).hideProgress();
        }
      }
    });
  }

  /**
   * Equality and hash use only the image bitmap, so two views showing the same bitmap compare
   * equal whatever their placeholder or size.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((image == null) ? 0 : image.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    EditablePhoto other = (EditablePhoto) obj;
    if (image == null) {
      if (other.image != null)
        return false;
    } else if (!image.equals(other.image))
      return false;
    return true;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int minimumWidth = getSuggestedMinimumWidth();
    int minimumHeight = getSuggestedMinimumHeight();
    int width = getDefaultSize(minimumWidth, widthMeasureSpec);
    int height = getDefaultSize(minimumHeight, heightMeasureSpec);
    // Both sides take the smaller resolved dimension, so the view is always square; 300 by 200
    // measures as 200 by 200.
    int min = Math.min(height,	width);

    setMeasuredDimension(min, min);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Draws nothing when there is neither photo nor placeholder; otherwise the frame is built once
    // and reused until the image changes.
    if (placeholder != null || image != null) {
      if (framedPhoto == null) {
        createFramedPhoto(Math.min(getWidth(), getHeight()));
      }
      canvas.drawBitmap(framedPhoto, 0, 0, null);
    }
  }

  /**
   * Renders into a new size-by-size bitmap: a rounded-corner mask, the drawable clipped to it,
   * then a border ring on top, storing the result in framedPhoto.
   */
  private void createFramedPhoto(int size) {
    Drawable drawable;
    if (image != null) {
      drawable = new BitmapDrawable(image);
    } else {
      drawable = placeholder;
    }

    if (image != null) {
    	int imageHeight = image.getHeight();
    	Log.d("EditablePhoto", "image height="+imageHeight +"X"+size);
    }
    
    // draw mask from drawable
    Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    RectF rectF = new RectF(0, 0, size, size);
    // Corner radius scales with the view: 180 px gives a 10 px radius.
    float roundPx = size / 18f;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0xffff0000);
    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

    // resize drawable to fit mask
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    Rect rect = new Rect(0, 0, size, size);
    float rectAspectRatio = ((float) rect.width()) / rect.height();
    float imageAspectRatio = ((float) drawable.getIntrinsicWidth()) / drawable.getIntrinsicHeight();

    // The drawable is scaled to fit inside the square and centred, not cropped: a 300 by 400 image
    // in a 200 px square scales by 0.5 to 150 wide, with left = -(150 - 200) / 2 = 25 and right =
    // 175; a wider image takes the other branch and is centred vertically.
    if (imageAspectRatio < rectAspectRatio) {
      float aspectRatioScaleFactor = ((float) rect.height()) / drawable.getIntrinsicHeight();
      int newWidth = (int) (drawable.getIntrinsicWidth() * aspectRatioScaleFactor);
      int left = rect.left - (newWidth - rect.width()) / 2;
      int right = left + newWidth;

      drawable.setBounds(left, rect.top, right, rect.bottom);
    } else {
      float aspectRatioScaleFactor = ((float) rect.width()) / drawable.getIntrinsicWidth();
      int newHeight = (int) (drawable.getIntrinsicHeight() * aspectRatioScaleFactor);
      int top = rect.top - (newHeight - rect.height()) / 2;
      int bottom = top + newHeight;

      drawable.setBounds(rect.left, top, rect.right, bottom);
    }

    // The layer is composited back with the SRC_IN paint, so the drawable survives only where the
    // red mask is opaque and the corners stay transparent.
    canvas.saveLayer(rectF, paint, Canvas.ALL_SAVE_FLAG);
    drawable.draw(canvas);
    canvas.restore();

    // draw result bitmap
    float borderWidth = size / 50f;
    Bitmap ringBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas ringCanvas = new Canvas(ringBitmap);
    // The inner rectangle is inset by borderWidth, size / 50, so a 200 px frame gets a 4 px
    // border.
    RectF innerRectF = new RectF(borderWidth, borderWidth, size - borderWidth, size - borderWidth);
    Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    innerPaint.setColor(0xffff0000);
    ringCanvas.drawRoundRect(innerRectF, roundPx, roundPx, innerPaint);

    Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // SRC_OUT keeps the translucent black only where the inner shape was not drawn, leaving a ring
    // between the inner and outer rounded rectangles.
    ringPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
    ringPaint.setColor(Color.argb(100, 0, 0, 0));

    ringCanvas.drawRoundRect(rectF, roundPx, roundPx, ringPaint);

    // The ring is drawn over the clipped photo on the same output canvas, darkening its outer
    // edge.
    canvas.drawBitmap(ringBitmap, 0, 0, null);

    framedPhoto = output;
  }

}
