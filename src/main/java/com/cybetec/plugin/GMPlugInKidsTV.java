/*
 * Connects pages to the KidsTV manager. It lists offers, resolves video URLs for a query text,
 * shows a logout button while logged in, forwards in-app purchases, and applies login results
 * delivered as a custom-scheme URL. A manager lookup that returns null is turned into a fetch
 * request, so the caller can load the data and call again. parseUrl writes the URL's values into
 * static fields, and if that changes the manager's session it reports a login.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.billing.Billing;
import com.cybetec.billing.utils.Purchase;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.KidsTVManager;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import java.net.URI;
import java.util.List;

public class GMPlugInKidsTV extends GMPlugIn
{
	@Override
	public GetArticlesResult getArticles(Article parentArticle)
	{
		GetArticlesResult result = new GetArticlesResult();
		
		KidsTVManager kidsTVManager = (KidsTVManager) getExternalManager(ExternalManagers.KIDS_TV);
		List<Data> datas = kidsTVManager.getOffers();
		// A null list means offers are not loaded, so a background fetch is attached; setData
		// still receives null.
		if (datas == null)
		{
			FetchRequest fr = new FetchRequest(ExternalManagers.KIDS_TV, KidsTVManager.FETCH_OFFERS, TaskRunMode.BG);
			result.fetchRequest = fr;
		}
		
		result.setData(datas);
		
		return result;
	}
	
	@Override
	public RemoteVideoResult getRemoteVideoArticles(String parentId, String queryText)
	{
		RemoteVideoResult result = new RemoteVideoResult();
		
		KidsTVManager kidsTVManager = (KidsTVManager) getExternalManager(ExternalManagers.KIDS_TV);
		String url = kidsTVManager.getVideo(queryText);
		result.url = url;
		if (url == null)
		{
			// Tag 17 set to "~~~" turns on the fetch request's extra flag
			boolean fastExtraction = false;
			Data data = mTemplate.getData(parentId);
			if (data != null)
			{
				String compFlags = data.getTagValue(17);
				fastExtraction = compFlags != null && compFlags.equals("~~~");
			}
			
			// The fetch carries the same query text that getVideo was asked about, plus the tag-17
			// flag.
			FetchRequest fr = new FetchRequest(ExternalManagers.KIDS_TV, KidsTVManager.FETCH_VIDEO, TaskRunMode.DIM, queryText, fastExtraction);
			result.fetchRequest = fr;
		}
		
		return result;
	}
	
	@Override
	public CheckButtonResult showActionButton(String articleId, String parameter)
	{
		// The button is shown only while the EDIT_1 common field holds a value.
		boolean authorized = FieldManager.getInstance().getCommonField(FieldName.EDIT_1).getValue() != null;
		CheckButtonResult result = new CheckButtonResult(authorized);
		return result;
	}
	
	@Override
	public void action(String articleId, String parameter, int button)
	{
		getUI().openConfirmMessageBox(AppMessage.PORTAL_LOGOUT, null, new Runnable() {

			@Override
			public void run()
			{
				KidsTVManager kidsTVManager = (KidsTVManager) getExternalManager(ExternalManagers.KIDS_TV);
				kidsTVManager.logout();
			}
		});
	}
	
	@Override
	public boolean isRemoteVideoPlugin()
	{
		return true;
	}

	@Override
	public boolean purchaseProduct(final String sku)
	{
		// Returns true at once. The manager hears of the purchase only later, when Billing calls
		// onProductPurchased with the receipt JSON and signature.
		Billing.getInstance().purchaseProduct(sku, false, new Billing.PurchaseListener()
		{
			@Override
			public void onProductPurchased(Purchase purchase)
			{
				KidsTVManager kidsTVManager = (KidsTVManager) getExternalManager(ExternalManagers.KIDS_TV);
				kidsTVManager.purchase(sku, purchase.getOriginalJson(), purchase.getSignature());
			}
		});
		
		return true;
	}
	
	@Override
	public boolean parseUrl(String url)
	{
		try
		{
			URI uri = new URI(url);
			if (uri.getScheme().equals("gayafieldset"))
			{
				KidsTVManager kidsTVManager = (KidsTVManager) getExternalManager(ExternalManagers.KIDS_TV);
				// The session is read before any field is written, so a change caused by the
				// fields can be detected below.
				String curSession = kidsTVManager.getSession();
				String query = uri.getQuery();
				String[] pairs = query.split("&");
				for (int i = 0; i < pairs.length; i++)
				{
					int equalsIndex = pairs[i].indexOf("=");
					// Each pair sets a static field named with dollar signs around the key, so
					// "token=abc" sets "$token$" to "abc". A pair without '=' makes substring
					// throw, which lands in the catch and returns false after the earlier pairs
					// were already applied.
					String fieldName = "$" + pairs[i].substring(0, equalsIndex) + "$";
					String fieldValue = pairs[i].substring(equalsIndex + 1, pairs[i].length());
					
					FieldBase field = FieldManager.getInstance().getStaticField(fieldName);
					if (field != null && field instanceof FieldCommon)
						((FieldCommon) field).setValue(fieldValue);
				}
				if (!TextUtils.equals(curSession, kidsTVManager.getSession()))
					kidsTVManager.onLogined();
				
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Returns false for any other scheme and for any parse failure, such as a URL with no
		// scheme or no query.
		return false;
	}
}
