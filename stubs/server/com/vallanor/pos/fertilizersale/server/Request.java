/*
 * A request the app posted to the replacement server that stands in for the fertilizer management
 * server (tests only): the route (the path after "/services/pos/"), the raw XML body and its DOM.
 */
package com.vallanor.pos.fertilizersale.server;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class Request {
    public final String route;
    public final String body;
    public final Document document;

    Request(String route, String body) throws Refused {
        this.route = route;
        this.body = body;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new Refused("Malformed request: " + e.getMessage());
        }
    }

    /** The trimmed text of the first element with this tag at any depth, or null when absent or empty. */
    public String text(String tag) {
        List<String> all = texts(tag);
        return all.isEmpty() ? null : all.get(0);
    }

    /** The trimmed texts of all elements with this tag, in document order; empty ones are left out. */
    public List<String> texts(String tag) {
        List<String> list = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            String text = nodes.item(i).getTextContent().trim();
            if (!text.isEmpty()) list.add(text);
        }
        return list;
    }

    public String entity() {
        return text("entity");
    }

    /** The retailer named by rid, after checking the pin. */
    public State.Retailer retailer() throws Refused {
        State.Retailer r = ReplacementServer.state().retailer(text("rid"));
        if (r == null) throw new Refused("Invalid Retailer Id");
        if (!r.pin.equals(text("pin"))) throw new Refused("Invalid PIN");
        return r;
    }
}
