/*
 * Resolves a live video stream for an article through the HOP manager. The video id is read from
 * tag 9 of the article's data, and the manager is asked for a cached URL. A null answer becomes a
 * dimmed fetch request, so the caller can load the stream and ask again. getArticles returns the
 * article itself with the URL written into tag 6, while getRemoteVideoArticles hands back the URL
 * directly.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.HopManager;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.text.StringUtils;

import java.util.ArrayList;

public class GMPlugInHopVideo extends GMPlugIn
{
	@Override
	public GetArticlesResult getArticles(Article parentArticle)
	{
		GetArticlesResult result = new GetArticlesResult();
		
		if (parentArticle.id != null)
		{
			Data data = mTemplate.getData(parentArticle.id);
			String videoId = getVideoId(data);
			if (videoId != null)
			{
				videoId = StringUtils.removeAllSpaces(videoId);
				
				HopManager hopManager = (HopManager) getExternalManager(ExternalManagers.HOP);
				String url = hopManager.getLiveVideo(videoId);
				// A null URL means the manager has nothing yet. An empty string means it answered
				// with no stream, so the result stays empty and no fetch is requested.
				if (url == null)
				{
					FetchRequest fr = new FetchRequest(ExternalManagers.HOP, HopManager.FETCH_LIVE, TaskRunMode.DIM, videoId);
					result.fetchRequest = fr;	
				}
				else if (url.length() > 0)
				{
					result.datas = new ArrayList<Data>();
					result.datas.add(data);
					// The URL is written into tag 6 of the same data object that is returned.
					data.putTagValue(6, url);
				}
			}
		}
		
		return result;
	}
	
	@Override
	public RemoteVideoResult getRemoteVideoArticles(String parentId, String queryText)
	{
		RemoteVideoResult result = new RemoteVideoResult();
		
		Data data = mTemplate.getData(parentId);
		String videoId = getVideoId(data);
		if (videoId != null)
		{
			HopManager hopManager = (HopManager) getExternalManager(ExternalManagers.HOP);
			String url = hopManager.getLiveVideo(videoId);
			
			result.url = url;
			
			if (url == null)
			{
				FetchRequest fr = new FetchRequest(ExternalManagers.HOP, HopManager.FETCH_LIVE, TaskRunMode.DIM, videoId);
				result.fetchRequest = fr;
			}
		}
		
		return result;
	}

	@Override
	public boolean isRemoteVideoPlugin()
	{
		return true;
	}
	
	private String getVideoId(Data data)
	{
		String videoId = null;
		if (data != null)
			videoId = data.getTagValueEvenIfSecured(9);
		return videoId;
	}
}
