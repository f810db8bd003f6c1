/*
 * The constructor only stores the text; parse builds a DOM with the default
 * DocumentBuilderFactory, reads the total row count, then turns each realestate element into an
 * Estate with its tags and images. Any exception ends the work, is logged, and the result is
 * returned as filled so far. A missing count, estatetype, legalform, width or height throws, so
 * one incomplete estate cuts off itself and every estate after it.
 */
package app.parser;

import app.ui.DateUtils;
import app.ui.LogUtils;

import at.elsatro.model.Estate;
import at.elsatro.model.EstateImage;
import at.elsatro.model.EstateSearchResult;
import at.elsatro.model.EstateType;
import at.elsatro.model.LegalForm;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the list of estates that the search and load endpoints answer:
 * {@code <realestatelist><numberofavailablerows>..</numberofavailablerows><realestates><realestate>..}.
 * A text that does not parse gives the estates read so far, logged.
 */
public class EstateListParser {
    /**
     * Held unparsed until parse is called.
     */
    private final String xml;

    public EstateListParser(String xml) {
        this.xml = xml;
    }

    public EstateSearchResult parse() {
        // Created before parsing so a failure still returns it.
        EstateSearchResult result = new EstateSearchResult();
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            // A missing count hands null to parseInt, which throws; the result then holds no
            // estates.
            result.setNumberOfAvailableRows(Integer.parseInt(text(root, "numberofavailablerows")));
            // Matches realestate elements at any depth, in document order.
            NodeList estates = root.getElementsByTagName("realestate");
            for (int i = 0; i < estates.getLength(); i++) {
                // An estate that throws stops the loop; estates added before it stay in the
                // result.
                result.getEstates().add(parseEstate((Element) estates.item(i)));
            }
        } catch (Exception e) {
            // Logged and swallowed; parse never throws.
            LogUtils.logThrowable(e);
        }
        return result;
    }

    /**
     * Fills the Estate fields under which SearchResultTable keeps each column, e.g. region as street,
     * postingdate as creation time and inserttime as posting time.
     */
    private Estate parseEstate(Element element) {
        Estate estate = new Estate();
        estate.setUid(text(element, "uidpk"));
        estate.setTitle(text(element, "title"));
        estate.setSubtitle(text(element, "subtitle"));
        estate.setZip(text(element, "zip"));
        estate.setStreet(text(element, "region"));
        estate.setAmount(text(element, "amount"));
        estate.setCurrency(text(element, "currency"));
        estate.setSize(text(element, "size"));
        estate.setRooms(text(element, "numrooms"));
        estate.setPricePerSquareMeter(text(element, "pricepersquaremeter"));
        // Both must be present integer texts; a missing one hands null to parseInt and ends the
        // parse.
        estate.setEstateType(EstateType.fromInt(Integer.parseInt(text(element, "estatetype"))));
        estate.setLegalForm(LegalForm.fromInt(Integer.parseInt(text(element, "legalform"))));
        // parseBoolean is true only for "true" in any case; a missing element gives false.
        estate.setFreeOfCommission(Boolean.parseBoolean(text(element, "freeofcommission")));
        estate.setHostAllowLinkListingDetailPage(Boolean.parseBoolean(text(element, "hostallowlinklistingdetailpage")));
        estate.setProvider(text(element, "hostname"));
        estate.setHostId(text(element, "hostuid"));
        estate.setTargetUrl(text(element, "targeturl"));
        estate.setLegacyDescription(text(element, "description"));
        estate.setMarkupDescription(text(element, "descriptionformatted"));
        estate.setPrimaryImageName(text(element, "primaryimagename"));
        // Optional dates are set only when present; postingdate and inserttime use different
        // parsers.
        if (text(element, "postingdate") != null) {
            estate.setCreationTime(DateUtils.parseDate(text(element, "postingdate")).getTime());
        }
        if (text(element, "inserttime") != null) {
            estate.setPostingTime(DateUtils.parseIsoDate(text(element, "inserttime")).getTime());
        }
        NodeList tags = element.getElementsByTagName("tag");
        // Tags are taken from every tag element below the estate, in document order.
        for (int i = 0; i < tags.getLength(); i++) {
            estate.getTags().add(tags.item(i).getTextContent());
        }
        NodeList images = element.getElementsByTagName("image");
        for (int i = 0; i < images.getLength(); i++) {
            Element imageElement = (Element) images.item(i);
            EstateImage image = new EstateImage();
            image.fullName = text(imageElement, "fullname");
            // Float.valueOf throws for a missing width or height, which ends the parse.
            image.width = Float.valueOf(text(imageElement, "width"));
            image.height = Float.valueOf(text(imageElement, "height"));
            image.imageHost = text(imageElement, "imagehost");
            estate.getImages().add(image);
        }
        return estate;
    }

    // The text of the first element of that name below parent, or null when there is none
    private static String text(Element parent, String name) {
        // Searches all descendants, not just direct children, so the first element of that name in
        // document order wins.
        NodeList nodes = parent.getElementsByTagName(name);
        // getTextContent joins the text of all nested nodes, e.g. <title>a<b>c</b></title> gives
        // "ac".
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }
}
