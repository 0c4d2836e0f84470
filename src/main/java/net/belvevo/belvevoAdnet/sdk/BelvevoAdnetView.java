package net.belvevo.belvevoAdnet.sdk;

import android.view.View;

import net.belvevo.belvevoAdnet.store.ConversionStore;

/**
 * This class represents ad view. Developers must instantiate this class as XML layout component or this class must be included in some another layout component.
 */
public class BelvevoAdnetView extends android.widget.RelativeLayout implements net.belvevo.belvevoAdnet.callback.AdnetViewCallback {
	public static boolean enabled;
	private String mediaId;
	private String pendingMediaId;
	private ConversionStore conversionStore;
	
	private ViewHandler viewHandler = null;
	private LegacyViewHandler legacyViewHandler = null;

	/**
	 * Constructor without a media id.
	 * @param context : The current context.
	 */
    public BelvevoAdnetView(final android.content.Context context) {
        super(context);
        init(context, null);
    }

	/**
	 * Constructor.
	 * @param context : The current context.
	 * @param attrs : The attribute set by XML file; its MEDIA_ID attribute is used as the media id.
	 */
    public BelvevoAdnetView(final android.content.Context context, final android.util.AttributeSet attrs) {
        super(context, attrs);
        // The attribute is read with a null namespace, so it must be written without a prefix in
        // the layout XML; when it is absent, mediaId is null and no id is passed to the handler.
        mediaId = attrs.getAttributeValue(null, "MEDIA_ID");
        init(context, mediaId);
    }

	/**
	 * Constructor with command definition.
	 * @param context : The current context.
	 * @param mediaId : The value of media id.
	 */
    public BelvevoAdnetView(final android.content.Context context, final String mediaId) {
        super(context);
        new StringBuilder("BelvevoAdnetView : mediaId is ").append(mediaId);
        this.mediaId = mediaId;
        init(context, this.mediaId);
    }

    private void init(final android.content.Context context, final String mediaId) {
        new StringBuilder("init : mediaId is ").append(mediaId);
        try {
        	if (conversionStore == null) {
        		conversionStore = ConversionStore.a(context);
        	}
            // Only one of the two handlers is created, chosen by SDK level; every later call makes
            // the same check, so the unchosen handler field stays null.
            if (android.os.Build.VERSION.SDK_INT >= 7) {
    			viewHandler =
    					net.belvevo.belvevoAdnet.sdk.ViewHandler.a();
            } else {
            	legacyViewHandler =
            			net.belvevo.belvevoAdnet.sdk.LegacyViewHandler.a();
            }
            // With no media id, the handler is still attached to this view but is not given an id.
            if (null != mediaId) {
                if (android.os.Build.VERSION.SDK_INT >= 7) {
                	viewHandler.a(mediaId);
                } else {
                	legacyViewHandler.a(mediaId);
                }
            }
            
            if (android.os.Build.VERSION.SDK_INT >= 7) {
    			viewHandler.a(context, this);            	
            } else {
    			legacyViewHandler.a(context, this);            	
            }
        } catch (Throwable e) {
        	new StringBuilder("init : Throwable is ").append(e);
        } finally {
            // This runs even when setup throws, so the store obtained above is always passed to
            // its a() call.
            if (conversionStore != null) {
                conversionStore.a();
            }
        }
    }

	/**
	 * This method destroys the ad view.
	 */
    public void destroy() {
        // Assumes init got as far as creating the handler; if init failed before that, the handler
        // field is still null here.
        if (android.os.Build.VERSION.SDK_INT >= 7) {
        	viewHandler.b();
        } else {
        	legacyViewHandler.b();
        }
    }

	private boolean firstWindowAttach = true;
	/**
	 * Stores the visibility this view had before its window went GONE, so it can be restored when
	 * the window becomes visible again.
	 */
	private int savedVisibility = View.GONE;
	@Override
	protected void onWindowVisibilityChanged(final int visibility) {
		new StringBuilder("onWindowVisibilityChanged : visibility is ").append(visibility);
		try {
			if (visibility == View.GONE) {
				savedVisibility = getVisibility();
				setVisibility(View.GONE);
			} else if (visibility == View.VISIBLE) {
				// On the first VISIBLE event there is nothing saved to restore, so the view keeps
				// the visibility it already has.
				if (!firstWindowAttach) {
					setVisibility(savedVisibility);
				} else {
					firstWindowAttach = false;
				}
				net.belvevo.belvevoAdnet.report.VisibilityReporter.a(true);
			}
		} catch (Throwable e) {
			new StringBuilder("onWindowVisibilityChanged : Throwable is ").append(e);
		}
	}

	@Override
	public void setVisibility(final int visibility) {
		new StringBuilder("setVisibility : visibility is ").append(visibility);
        // The handler decides whether the change is applied; when it returns false, the view keeps
        // its current visibility.
        if ((android.os.Build.VERSION.SDK_INT >= 7) ? viewHandler.a(visibility) : legacyViewHandler.a(visibility)) {
        	super.setVisibility(visibility);
        }
	}
}
