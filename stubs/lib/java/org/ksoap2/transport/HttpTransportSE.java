// Stand-in for ksoap2's HttpTransportSE: POSTs the SOAP 1.1 envelope and parses the answer into SoapObjects.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    public boolean debug;
    public String requestDump;
    public String responseDump;
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = envelope.toXml().getBytes(StandardCharsets.UTF_8);
        if (debug)
            requestDump = new String(request, StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        byte[] answer;
        int status;
        try {
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            status = connection.getResponseCode();
            answer = readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
        } finally {
            connection.disconnect();
        }
        if (debug)
            responseDump = new String(answer, StandardCharsets.UTF_8);
        Element first = null;
        try {
            first = firstChild(body(answer));
        } catch (XmlPullParserException e) {
            if (status < 400)
                throw e;
        }
        if (first != null && "Fault".equals(first.getLocalName())) {
            Element reason = child(first, "faultstring");
            throw new IOException("SOAP fault: " + (reason != null ? reason.getTextContent() : first.getTextContent()));
        }
        if (status >= 400)
            throw new IOException("HTTP request failed, HTTP status: " + status);
        if (first == null)
            throw new XmlPullParserException("SOAP answer has an empty Body");
        envelope.bodyIn = toSoapObject(first);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null)
            return out.toByteArray();
        try (InputStream is = in) {
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Element body(byte[] xml) throws XmlPullParserException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new XmlPullParserException("Unreadable SOAP answer: " + e.getMessage());
        }
        Element body = child(document.getDocumentElement(), "Body");
        if (body == null)
            throw new XmlPullParserException("SOAP answer has no Body");
        return body;
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && localName.equals(n.getLocalName()))
                return (Element) n;
        return null;
    }

    /** An element with child elements becomes a SoapObject; a leaf becomes its text. */
    private static SoapObject toSoapObject(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element))
                continue;
            Element e = (Element) n;
            object.addProperty(e.getLocalName(), firstChild(e) != null ? toSoapObject(e) : e.getTextContent());
        }
        return object;
    }
}
