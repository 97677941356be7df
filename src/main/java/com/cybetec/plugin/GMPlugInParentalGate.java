/*
 * Shows a multiplication question and runs the button's commands only when NUMBER_5 holds the
 * right product. getArticles must run before action: it picks both factors, clears the answer
 * field and returns one external article whose tag 3 shows the question.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;

import java.util.List;
import java.util.Random;

public class GMPlugInParentalGate extends GMPlugIn
{
	private int firstNumber;
	private int secondNumber;
	private ExternalData data;
	
	@Override
	public GetArticlesResult getArticles(Article parentArticle)
	{
		// Prepare numbers and reset field
		Random rand = new Random();
		// Each factor is 5 to 9. With 7 and 8, tag 3 reads "7 * 8" and the answer must be 56.
		firstNumber = 5 + rand.nextInt(5);
		secondNumber = 5 + rand.nextInt(5);
		FieldManager.getInstance().getCommonField(FieldName.NUMBER_5).clear();
		
		if (data == null)
		{
			// The article is created and registered once. Because getExternalTagData reads the
			// fields when asked, factors picked by later calls appear without a new article.
			data = new ExternalData(ExternalManagers.getNextArticleId()) {
	
				@Override
				protected String getExternalTagData(int tagIndex)
				{
					String value = null;
					if (tagIndex == 3)
						value = firstNumber + " * " + secondNumber;
					return value;
				}
				
			};
			ExternalManagers.addExternalData(data);
		}
		
		List<Data> datas = Utils.createList(new ExternalData[]{data});
		GetArticlesResult result = new GetArticlesResult(datas);
		
		return result;
	}
	
	@Override
	public void action(String articleId, String parameter, int button)
	{
		boolean success = true;
		
		Object value = FieldManager.getInstance().getCommonField(FieldName.NUMBER_5).getValue();
		if (value != null)
		{
			// Non-numeric input parses to 0, which never equals a product, since the smallest is
			// 25.
			int productResult = ParseUtils.parseInteger((String)value, 0);
			if (productResult != firstNumber * secondNumber)
				success = false;
		}
		else
		{
			success = false;
		}
		
		if (success)
		{
			if (parameter != null)
			{
				// On success, each ';'-separated token is handled in order as a command URL.
				String tokens[] = parameter.split(";");
				for (String token : tokens)
					getUI().handleCommandUrl(token, articleId);
			}
		}
		else
		{
			getUI().openMessageBox(AppMessage.PARENTAL_GATE, null);
		}
	}
}
