/*
 * Keeps one fetch task per story key for comment lists and one for comment counts, and posts new
 * comments. getComments and getCommentsCount create and register a story's task on their first
 * call and return its current data. fetchData then routes by methodId to fetchComments or
 * fetchCommentsCount, which act only if that task was registered earlier. Fetched comments are
 * parsed from RSS XML, wrapped as CommentData and added to the model, while a fetched count is
 * written into tag 27 of the story's existing Data. createComment runs at most one
 * CreateCommentTask at a time, and on success it drops that story's cached tasks so the next get
 * call rebuilds them.
 */
package com.cybetec.services.data.comment;

import android.text.TextUtils;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.AppMessage;
import com.cybetec.model.data.Data;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpStatusListener;
import com.cybetec.network.client.HttpXmlListener;
import com.cybetec.network.client.HttpXmlParseInterface;
import com.cybetec.network.client.HttpXmlTask;
import com.cybetec.network.request.RequestGet;
import com.cybetec.network.request.RequestPost;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.util.TaskRunMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommentsManager extends BaseDataManager {

    /**
     * fetchData compares request.methodId against these values, and any other id is ignored.
     */
    public static int FETCH_COMMENTS = 0;
    public static int FETCH_COMMENTS_COUNT = 1;

    /**
     * Caches of fetch tasks keyed by story key. Entries are removed only by clearComments, or all
     * at once by onTemplateModelUpdated.
     */
    private Map<String, ArticleComments> mComments = new HashMap<String, ArticleComments>();
    private Map<String, ArticleCommentsCount> mCommentsCount = new HashMap<String, ArticleCommentsCount>();

    @Override
    public void clearCache() {
    }

    @Override
    protected List<Data> onTemplateModelUpdated() {
        // After a template model update, every cached task is dropped, so the next get call builds
        // a fresh task and fetches again.
        mComments.clear();
        mCommentsCount.clear();
        return null;
    }

    @Override
    public void fetchData(FetchRequest request, FetchListener listener) {
    	// Both branches read the story key from string argument 0. That key must match one passed
    	// earlier to getComments or getCommentsCount, or nothing is fetched and the listener is
    	// not called here.
    	if (request.methodId == FETCH_COMMENTS) {
            fetchComments(request.getStringArg(0), listener);
        } else if (request.methodId == FETCH_COMMENTS_COUNT) {
        	fetchCommentsCount(request.getStringArg(0), listener);
        }
    }
    
    /**
     * Non-null while a comment post is in progress. It is reset to null on success, on failure, or
     * when required fields are missing.
     */
    private CreateCommentTask mCurrentTask;

    /**
     * A call made while another post is still pending is dropped, not queued. key names the story
     * whose caches are cleared on success, and suffix becomes the request suffix.
     */
    public void createComment(String key, String articleId, String commentParentId, String suffix) {
        if (mCurrentTask == null) {
            mCurrentTask = new CreateCommentTask(key, articleId, commentParentId, suffix);
            mCurrentTask.work();
        }
    }

    /**
     * Clears and removes both cached tasks for the key, so the next getComments or
     * getCommentsCount call creates new ones and fetches again. A key with no cached entry is
     * skipped.
     */
    private synchronized void clearComments(String key) {
    	ArticleComments comments = mComments.get(key);
        if (comments != null) {
        	comments.clear();
            mComments.remove(key);
        }
        ArticleCommentsCount commentsCount = mCommentsCount.get(key);
        if (commentsCount != null) {
        	commentsCount.clear();
            mCommentsCount.remove(key);
        }
    }
    
    /**
     * Only the first call for a story key creates the task. Later calls reuse it and ignore their
     * articleId and commentsUrl, returning whatever data the task currently holds.
     */
    public synchronized List<Data> getComments(String storyKey, String articleId, String commentsUrl) {
        ArticleComments comments = mComments.get(storyKey);
        if (comments == null) {
            comments = new ArticleComments(storyKey, articleId, commentsUrl);
            mComments.put(storyKey, comments);
        }
        return comments.getData();
    }
    
    /**
     * Does nothing when getComments has not yet registered a task for this key.
     */
    private synchronized void fetchComments(String key, FetchListener listener) {
        ArticleComments articleComments = mComments.get(key);
        if (articleComments != null) {
        	articleComments.fetchData(listener);
        }
    }
    
    /**
     * Fetches, parses and publishes the comment list for one story. It serves as both the XML
     * parser and the result listener of its HTTP task.
     */
    class ArticleComments extends FetchDataTask implements HttpXmlParseInterface<List<Comment>>,
            HttpXmlListener<List<Comment>> {

        private String mKey;
        private String mArticleId;
        /**
         * Null means the URL is built from the portal index request. Once built or supplied, it is
         * reused by every later fetch.
         */
        private String mUrl;

        ArticleComments(String key, String articleId, String url) {
            mKey = key;
            mArticleId = articleId;
            mUrl = url;
        }

        @Override
        protected void doFetchData() {
            RequestGet request;

            // With no comments URL, the request asks for page 0 with up to 999 comments, ordered
            // by comment_id descending, in RSS format, with commentStatus 1.
            if (mUrl == null) {
                request = createRequest("get_comments_by_article_id");
                request.addParam("articleId", mArticleId);
                request.addParam("page", 0);
                request.addParam("itemsPerPage", 999);
                request.addParam("orderBy", "comment_id");
                request.addParam("order", "desc");
                request.addParam("format", "rss");
                request.addParam("commentStatus", 1);
                // Storing the built URL sends every later doFetchData call through the else
                // branch.
                mUrl = request.getURL();
            } else {
            	request = new RequestGet(mUrl);
            }
            
            HttpXmlTask<List<Comment>> task = new HttpXmlTask<List<Comment>>(request);
            task.useCredentials("API_USER", "API_PASSWORD");
            // This object is passed as both the parser and the listener, so parseXml runs first
            // and its list then reaches onFinished.
            task.start(this, this, true);
        }

        @Override
        public List<Comment> parseXml(Document document) throws Exception {
            List<Comment> comments = new ArrayList<Comment>();
            // Every item element in the document becomes one Comment, in document order, wherever
            // it sits in the tree.
            NodeList commentNodes = document.getElementsByTagName("item");
            for (int i = 0; i < commentNodes.getLength(); i++) {

                Node commentNode = commentNodes.item(i);
                Comment comment = new Comment();
                // Each comment carries the story key, so CommentData can return it for tag 19.
                comment.key = mKey;

                // Only direct children are read, matched by exact element name. Unknown names,
                // including DOM text nodes named #text, are ignored, and a repeated element
                // overwrites the earlier value.
                for (int j = 0; j < commentNode.getChildNodes().getLength(); j++) {
                    Node cur = commentNode.getChildNodes().item(j);
                    String nodeName = cur.getNodeName();
                    String content = cur.getTextContent();

                    if (nodeName != null && content != null) {
                        if ("id".equals(nodeName)) {
                            comment.id = content;
                        } else if ("description".equals(nodeName)) {
                            comment.description = content;
                        } else if ("number".equals(nodeName)) {
                            comment.number = content;
                        } else if ("author".equals(nodeName)) {
                            comment.author = content;
                        } else if ("title".equals(nodeName)) {
                            comment.title = content;
                        } else if ("pubDate".equals(nodeName)) {
                            comment.pubDate = content;
                        } else if ("parentNumber".equals(nodeName)) {
                            comment.parentNumber = content;
                        } else if ("parentId".equals(nodeName)) {
                            comment.parentId = content;
                        }
                    }
                }
                // An item with no recognised children still adds a Comment, whose id stays empty.
                comments.add(comment);
            }
            return comments;
        }

        @Override
        public void onFinished(List<Comment> commentVOs) {

            // A null list is forwarded as a null result, while an empty list yields an empty
            // result list.
            if (commentVOs == null) {
                onFetchFinished(null);
            } else {
                List<Data> result = new ArrayList<Data>();
                for (Comment commentVO : commentVOs) {
                	// Each comment is wrapped, given its parent id, and registered in the model
                	// before it joins the returned list.
                	CommentData data = new CommentData(commentVO);
                    data.parentId = commentVO.parentId;
                    mModel.addExternalData(data);
                    result.add(data);
                }
                onFetchFinished(result);
            }
        }
    }

    /**
     * Like getComments, only the first call per story key creates the task, and a later articleId
     * is ignored.
     */
    public synchronized List<Data> getCommentsCount(String storyKey, String articleId) {
        ArticleCommentsCount articlesComments = mCommentsCount.get(storyKey);
        if (articlesComments == null) {
        	articlesComments = new ArticleCommentsCount(storyKey, articleId);
        	mCommentsCount.put(storyKey, articlesComments);
        }
        return articlesComments.getData();
    }
    
    /**
     * Does nothing when getCommentsCount has not yet registered a task for this key.
     */
    private synchronized void fetchCommentsCount(String key, FetchListener listener) {
        ArticleCommentsCount articleComments = mCommentsCount.get(key);
        if (articleComments != null) {
        	articleComments.fetchData(listener);
        }
    }
    
    /**
     * Fetches the comment total for one story and stores it on the story's own Data under tag 27,
     * instead of creating new data items.
     */
    class ArticleCommentsCount extends FetchDataTask implements HttpXmlParseInterface<String>,
            HttpXmlListener<String> {

        private String mKey;
        private String mArticleId;

        ArticleCommentsCount(String key, String articleId) {
        	mKey = key;
        	mArticleId = articleId;
        }

        @Override
        protected void doFetchData() {
            RequestGet request;

            // Unlike the list fetch, this request is rebuilt on every fetch and takes no
            // caller-supplied URL.
            request = createRequest("get_total_comments_by_article_id");
            request.addParam("articleId", mArticleId);
            request.addParam("format", "rss");
            request.addParam("commentStatus", 1);
            
            HttpXmlTask<String> task = new HttpXmlTask<String>(request);
            task.useCredentials("API_USER", "API_PASSWORD");
            task.start(this, this, true);
        }

        @Override
        public String parseXml(Document document) throws Exception {
        	String result = null;
            // Only the first total element is read, and with none present the result is null,
            // which onFinished forwards as a null result.
            NodeList commentCountNodes = document.getElementsByTagName("total");
            if (commentCountNodes.getLength() != 0) {
                Node commentCountNode = commentCountNodes.item(0);  
                result = commentCountNode.getTextContent();
            }
            return result;
        }

        @Override
        public void onFinished(String count) {
            if (count == null) {
                onFetchFinished(null);
            } else {
                List<Data> result = new ArrayList<Data>();
                // The story's Data is found by story key. If the model has no such Data, an empty
                // list is still delivered.
                Data data = mModel.getData(mKey);
                if (data != null) {
                	// tag 27 holds the article's comment count
                	data.putTagValue(27, null);
                	// The tag is cleared first, so an empty total or "0" leaves it null. For
                	// example "5" stores "5", while "0" stores nothing.
                	if (!TextUtils.isEmpty(count) && !count.equals("0")) {
                		data.putTagValue(27, count);
                	}
                	result.add(data);
                }
                onFetchFinished(result);
            }
        }

        @Override
		public void clear() {
			Data data = mModel.getData(mKey);
            if (data != null) {
            	data.putTagValue(27, null);
            }
		}
        
    }

    /**
     * Posts one new comment built from common form fields and reports the result through the UI.
     * It is its own HTTP status listener.
     */
    class CreateCommentTask implements HttpStatusListener {

        private String mKey;
        private String mArticleId;
        private String mParentId;
        private String mParameter;

        CreateCommentTask(String key, String articleId, String parentId, String parameter) {
            mKey = key;
            mArticleId = articleId;
            mParentId = parentId;
            mParameter = parameter;
        }

        /**
         * First name and comment title are required. If either is empty, nothing is sent, a
         * missing-comment message is shown, and the task slot is freed so createComment can run
         * again.
         */
        void work() {
            String subscriberName = FieldManager.getInstance().getCommonField(FieldName.FIRST_NAME)
                    .getString();

            String commentTitle = FieldManager.getInstance().getCommonField(FieldName.COMMENT_TITLE)
                    .getString();

            if (!TextUtils.isEmpty(subscriberName) && !TextUtils.isEmpty(commentTitle)) {
                // Parameters are gathered on an index GET request, and its full URL is then given
                // to a POST request, so every value travels in that URL.
                RequestGet request = createRequest("insert_comment");
                request.addParam("subscriber_name", subscriberName);
                request.addParam("subscriber_id", Portal.getInstance().getSubscriberId());
                request.addParam("articleId", mArticleId);
                request.addParam("comment_title", commentTitle);

                String description = FieldManager.getInstance().getCommonField(FieldName.COMMENT)
                        .getString();
                // Comment body, email and parent id are optional and are left out when empty.
                if (!TextUtils.isEmpty(description)) {
                    request.addParam("comment", description);
                }
                String email = FieldManager.getInstance().getCommonField(FieldName.EMAIL)
                        .getString();
                if (!TextUtils.isEmpty(email)) {
                    request.addParam("subscriber_email", email);
                }

                if (!TextUtils.isEmpty(mParentId)) {
                    request.addParam("comment_parent_id", mParentId);
                }
                if (mParameter != null) {
                    request.setSuffix(mParameter);
                }

                // This waiting dialog is closed in both HTTP callbacks.
                getManager().showWaitingDialog(TaskRunMode.DIM);

                HttpClientTask task = new HttpClientTask(new RequestPost(request.getURL()));
                task.useCredentials("API_USER", "API_PASSWORD");
                task.start(this);

            } else {
                getUI().openMessageBox(AppMessage.COMMENT_MISSING, null);
                mCurrentTask = null;
            }
        }

        @Override
        public void onHttpTaskSuccess() {
            getManager().closeWaitingDialog();
            // Dropping the story's cached list and count tasks forces both to be fetched again
            // after the page refresh below.
            clearComments(mKey);
            // The form fields are cleared only after a successful post, so after a failure they
            // keep the user's input.
            ContainerUtils.clearFieldsOnUpload(getUI().getOpenedContainer());
            getUI().closeDialogs(false);
            getUI().refreshNormalPage();
            getUI().openMessageBox(AppMessage.COMMENT_ADDED, null);
            // Freed last, so another post can start only after the UI updates above.
            mCurrentTask = null;
        }

        @Override
        public void onHttpTaskFailure(int errorId, String message) {
            getManager().closeWaitingDialog();
            getUI().openMessageBox(AppMessage.COMMENT_ERROR, null);
            // Freeing the slot lets the user retry the post.
            mCurrentTask = null;
        }
    }

    /**
     * Every request here is built as a portal index request named by method.
     */
    private RequestGet createRequest(String method) {
        return Portal.getInstance().getIndexRequest(method);
    }
}
