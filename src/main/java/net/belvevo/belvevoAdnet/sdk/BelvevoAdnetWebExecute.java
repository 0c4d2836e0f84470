package net.belvevo.belvevoAdnet.sdk;

/**
 * A class for executing conversion reports.
 *
 */
public class BelvevoAdnetWebExecute extends net.belvevo.belvevoAdnet.sdk.BelvevoAdnetStaticData implements
		net.belvevo.belvevoAdnet.callback.AdnetViewCallback {

	private final static String TAG = "BelvevoAdnetWebExecute";
	private static BelvevoAdnetWebExecute instance = new BelvevoAdnetWebExecute();
	net.belvevo.belvevoAdnet.sdk.settings.XmlSettings xmlSettings;

	private BelvevoAdnetWebExecute() {
		xmlSettings = getXmlSettings();
	}

	public static BelvevoAdnetWebExecute getInstance() {
		return instance;
	}

	android.content.Context  context = null;

	/**
	 * Reloads the XML settings from the DOM obtained for the context.
	 * 
	 * @param context
	 *            : The current context.
	 */
	final void init(final android.content.Context context) {
		final String dom = net.belvevo.belvevoAdnet.util.AdnetUtils.a(context, null);
		
		new StringBuilder("init : Start DOM:").append(dom);
		xmlSettings = getXmlSettings(dom);
		new StringBuilder("init : End DOM:").append(dom);
	}

	/**
	 * Sends the conversion report or opens the browser URL, and records the conversion.
	 * 
	 * @param context
	 *            : The current context.
	 * @param listReportUrl
	 *            : The URLs to report to.
	 * @param browserOpenUrl
	 *            : The URL to open in the browser.
	 */
	final void setConversion(final android.content.Context context, final java.util.ArrayList listReportUrl,
			final String browserOpenUrl) {
		new StringBuilder("setConversion : browserOpenUrl is ").append(browserOpenUrl);
		final net.belvevo.belvevoAdnet.store.ConversionStore conversionStore = net.belvevo.belvevoAdnet.util.AdnetUtils
				.c(context);

		// When there is nothing to report or open, the store still has a() called before
		// returning.
		if (listReportUrl == null && browserOpenUrl == null) {
			if (conversionStore != null) {
				conversionStore.a();
			}
			return;
		}

		try {
			final String zai = net.belvevo.belvevoAdnet.util.AdnetUtils.b(context);

			// A null listReportUrl is treated as empty, so a non-null browserOpenUrl is still
			// handled and the conversion recorded.
			if (zai != null
					&& ((listReportUrl != null && listReportUrl.size() != 0) || browserOpenUrl != null)) {
				boolean success = false;
				// Report URLs take priority; the browser is opened only when the list is empty and
				// the check on the context passes.
				if (listReportUrl != null && listReportUrl.size() > 0) {
					final net.belvevo.belvevoAdnet.report.RequestSender requestSender = new net.belvevo.belvevoAdnet.report.RequestSender();
					success = requestSender.a(listReportUrl, "did=1", zai);
				} else if (browserOpenUrl != null
						&& net.belvevo.belvevoAdnet.util.AdnetUtils.a(context)) {
					final android.net.Uri uri = android.net.Uri
							.parse(browserOpenUrl);
					context.startActivity(new android.content.Intent(
							android.content.Intent.ACTION_VIEW, uri));
					success = true;
				}
				// The conversion is recorded only after a successful send or after the browser was
				// launched.
				if (success) {
					conversionStore.a(1);
				}
			} else {
				// When b(context) returns null or there is nothing to do, the conversion is still
				// recorded.
				conversionStore.a(1);
			}
		} catch (Throwable e) {
			new StringBuilder("setConversion : Throwable iis ").append(e);
		} finally {
			if (conversionStore != null) {
				conversionStore.a();
			}
		}
	}
	
	private ConversionThread conversionThread = null;
	
	public void destory() {
		if (conversionThread != null) {
			conversionThread = null;
		}
	}
	
	public void setConversion(final android.content.Context context) {
		final net.belvevo.belvevoAdnet.store.ConversionStore conversionStore = net.belvevo.belvevoAdnet.util.AdnetUtils
				.c(context);
		
		try {
			// The worker thread starts only when e() returns 0, and at most one thread is kept
			// until destory() clears it.
			if (conversionStore.e() == 0) {
				this.context = context;
				net.belvevo.belvevoAdnet.util.AdnetUtils.b(context);
				if (conversionThread == null) {
					conversionThread = new ConversionThread(this);
					conversionThread.start();
				}
			}
		} finally {
			if (conversionStore != null) {
				conversionStore.a();
			}
		}
	}	
}
