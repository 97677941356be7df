/*
 * Carries what is needed to run a command for an article: the command, the article's link, id,
 * page number and template, and optionally its screen rectangle, depth and scroll-page node. The
 * second constructor derives link, id, page number and template from the Article itself.
 */
package com.cybetec.calc.node;

import android.graphics.Rect;

import com.cybetec.calc.node.touch.TouchNodeScrollPage;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.article.Article;

class CommandNodeBody {
    Article article;
    int event = 1;
    Rect rect = new Rect();
    Command command;
    int pageNumber;
    Template model;
    String id;
    int link;
    int deep = 0;
    TouchNodeScrollPage pageNode;

    /**
     * Leaves article and pageNode null, deep at 0 and rect as an empty non-null Rect, so callers
     * of this form get no screen position.
     */
    public CommandNodeBody(Command cmd, int art_lnk, String art_id, int page_number, Template docModel) {
        link = art_lnk;
        command = cmd;
        pageNumber = page_number;
        model = docModel;
        id = art_id;
    }

    public CommandNodeBody(Article article,
                           Command cmd,
                           Rect scrCrd,
                           int deep,
                           TouchNodeScrollPage pageNode) {
        this.article = article;
        this.rect = scrCrd;
        this.deep = deep;
        link = article.link;
        command = cmd;
        pageNumber = article.m.pageNumber;
        model = article.page.model;
        id = article.id;
        this.pageNode = pageNode;
    }
}
