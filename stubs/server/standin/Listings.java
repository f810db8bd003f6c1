// Stand-in for the search portal's listings: searches stubs/server/data/listings.txt by the app's <detailsearchcriteria> and answers its XML list of estates.
package standin;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Listings {

    public static final String DATA = "stubs/server/data";

    private static final String IMAGE_HOST = "https://media.listings.example";

    /** One line of listings.txt. */
    public static class Listing {
        String[] field;

        Listing(String line) {
            field = line.split("\\|");
        }

        public String uid() {
            return field[0];
        }

        int estateType() {
            return Integer.parseInt(field[1]);
        }

        double number(int index) {
            return field[index].equals("-") ? 0 : Double.parseDouble(field[index]);
        }

        int region() {
            return Integer.parseInt(field[6]);
        }

        int district() {
            return region() >= 10000 ? region() / 100 : region();
        }

        List<String> tags() {
            return Arrays.asList(field[10].split(","));
        }

        Date posted() throws Exception {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(field[12] + " 08:00");
        }

        /** Title, description, place, street and tag titles, lower case: what keywords search. */
        String text() throws Exception {
            String text = field[15] + " " + field[16] + " " + field[8] + " " + field[9];
            for (String tag : tags()) {
                text += " " + tagTitle(tag);
            }
            return text.toLowerCase(Locale.GERMAN);
        }

        public String hostUid() {
            return String.valueOf(50000 + Integer.parseInt(uid()));
        }

        public String targetUrl() {
            return "https://www.search-portal.example/expose/" + uid();
        }
    }

    private static List<String> lines(String file) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get(DATA, file), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }

    public static List<Listing> all() throws Exception {
        List<Listing> listings = new ArrayList<Listing>();
        for (String line : lines("listings.txt")) {
            listings.add(new Listing(line));
        }
        return listings;
    }

    public static Listing byHostUid(String hostUid) throws Exception {
        for (Listing listing : all()) {
            if (listing.hostUid().equals(hostUid)) {
                return listing;
            }
        }
        return null;
    }

    public static boolean hasImage(String fullName) throws Exception {
        for (Listing listing : all()) {
            for (int i = 1; i <= listing.number(13); i++) {
                if (fullName.equals(listing.uid() + "-" + i + ".png")) {
                    return true;
                }
            }
        }
        return false;
    }

    static String tagTitle(String key) throws Exception {
        for (String line : lines("tags.txt")) {
            if (line.split("\\|")[1].equals(key)) {
                return line.split("\\|")[2];
            }
        }
        return key;
    }

    /** {"entries":[{"estateType":1,"tags":[{"key":"balkon","title":"Balkon"},...]},...]} */
    public static String tagModel() throws Exception {
        StringBuilder json = new StringBuilder("{\"entries\":[");
        String estateType = null;
        for (String line : lines("tags.txt")) {
            String[] tag = line.split("\\|");
            if (!tag[0].equals(estateType)) {
                json.append(estateType == null ? "" : "]},").append("{\"estateType\":").append(tag[0]).append(",\"tags\":[");
                estateType = tag[0];
            } else {
                json.append(",");
            }
            json.append("{\"key\":\"").append(tag[1]).append("\",\"title\":\"").append(tag[2]).append("\"}");
        }
        return json.append(estateType == null ? "]}" : "]}]}").toString();
    }

    /**
     * The listings that match the criteria, sorted by them, and the page from firstresult on
     * (at most maxresults); with countOnly the count alone.
     */
    public static String search(String criteriaXml, boolean countOnly) throws Exception {
        Element criteria = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(criteriaXml))).getDocumentElement();
        List<Listing> found = new ArrayList<Listing>();
        for (Listing listing : all()) {
            if (matches(listing, criteria)) {
                found.add(listing);
            }
        }
        sort(found, criteria);
        List<Listing> page = new ArrayList<Listing>();
        if (!countOnly) {
            int first = Integer.parseInt(text(criteria, "firstresult", "0"));
            int max = Integer.parseInt(text(criteria, "maxresults", "10"));
            page = found.subList(Math.min(first, found.size()), Math.min(first + max, found.size()));
        }
        return xml(page, found.size(), "true".equals(text(criteria, "fetchimages", "false")), keywords(criteria));
    }

    private static boolean matches(Listing listing, Element criteria) throws Exception {
        NodeList entries = criteria.getElementsByTagName("entry");
        boolean typeMatches = entries.getLength() == 0;
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            if (Integer.parseInt(text(entry, "estatetype", "0")) == listing.estateType()
                    && listing.tags().containsAll(values(entry, "tags"))) {
                typeMatches = true;
            }
        }
        List<String> municipalities = values(criteria, "municipalities");
        List<String> districts = values(criteria, "districts");
        List<String> subCountries = values(criteria, "subcountries");
        // A place narrows the one it lies in: a state with chosen districts means those districts.
        String district = String.valueOf(listing.district());
        String subCountry = String.valueOf(listing.district() / 100);
        boolean regionMatches = municipalities.isEmpty() && districts.isEmpty() && subCountries.isEmpty()
                || municipalities.contains(String.valueOf(listing.region()))
                || districts.contains(district) && !within(municipalities, district)
                || subCountries.contains(subCountry) && !within(districts, subCountry);
        for (String keyword : keywords(criteria)) {
            if (!listing.text().contains(keyword)) {
                return false;
            }
        }
        String since = text(criteria, "since", null);
        String fromDate = text(criteria, "fromdate", null);
        return typeMatches && regionMatches
                && within(listing.number(3), criteria, "amountfrom", "amountto")
                && within(listing.number(4), criteria, "sizefrom", "sizeto")
                && within(listing.number(5), criteria, "numroomsfrom", "numroomsto")
                && (text(criteria, "legalform", null) == null || text(criteria, "legalform", null).equals(listing.field[2]))
                && (!"true".equals(text(criteria, "freeofcommission", "false")) || listing.field[11].equals("1"))
                && (fromDate == null || !listing.posted().before(new SimpleDateFormat("dd.MM.yyyy").parse(fromDate)))
                && (since == null || listing.posted().after(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(since)));
    }

    /** Whether one of the ids lies within the place whose id begins them. */
    private static boolean within(List<String> ids, String place) {
        for (String id : ids) {
            if (id.startsWith(place)) {
                return true;
            }
        }
        return false;
    }

    private static boolean within(double value, Element criteria, String from, String to) {
        return value >= Double.parseDouble(text(criteria, from, "0"))
                && value <= Double.parseDouble(text(criteria, to, String.valueOf(Double.MAX_VALUE)));
    }

    /** Sort order 0 price, 1 rooms, 2 size, 3 zip, 4 posting date (the default), 5 price per m²; direction 0 ascending, 1 descending. */
    private static void sort(List<Listing> listings, Element criteria) {
        final int order = Integer.parseInt(text(criteria, "sortorder", "4"));
        Collections.sort(listings, new Comparator<Listing>() {
            @Override
            public int compare(Listing a, Listing b) {
                int byOrder;
                if (order == 3 || order == 4) {
                    int index = order == 3 ? 7 : 12;
                    byOrder = a.field[index].compareTo(b.field[index]);
                } else if (order == 5) {
                    byOrder = Double.compare(a.number(3) / a.number(4), b.number(3) / b.number(4));
                } else {
                    int index = order == 0 ? 3 : order == 1 ? 5 : 4;
                    byOrder = Double.compare(a.number(index), b.number(index));
                }
                return byOrder != 0 ? byOrder : a.uid().compareTo(b.uid());
            }
        });
        if (text(criteria, "sortdirection", order == 4 ? "1" : "0").equals("1")) {
            Collections.reverse(listings);
        }
    }

    private static List<String> keywords(Element criteria) {
        List<String> keywords = new ArrayList<String>();
        for (String word : text(criteria, "keywords", "").toLowerCase(Locale.GERMAN).split("[\\s,]+")) {
            if (!word.isEmpty()) {
                keywords.add(word);
            }
        }
        return keywords;
    }

    private static String text(Element parent, String name, String otherwise) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? otherwise : nodes.item(0).getTextContent().trim();
    }

    /** The texts of the elements below the first element of that name. */
    private static List<String> values(Element parent, String name) {
        List<String> values = new ArrayList<String>();
        NodeList nodes = parent.getElementsByTagName(name);
        if (nodes.getLength() > 0) {
            for (int i = 0; i < nodes.item(0).getChildNodes().getLength(); i++) {
                values.add(nodes.item(0).getChildNodes().item(i).getTextContent().trim());
            }
        }
        return values;
    }

    /**
     * The estate list that the search and load endpoints answer:
     * {@code <realestatelist><numberofavailablerows/><realestates><realestate>...}.
     */
    public static String xml(List<Listing> listings, int count, boolean images, List<String> keywords) throws Exception {
        NumberFormat euro = NumberFormat.getNumberInstance(Locale.GERMAN);
        euro.setMaximumFractionDigits(2);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><realestatelist>");
        xml.append("<numberofavailablerows>").append(count).append("</numberofavailablerows><realestates>");
        for (Listing listing : listings) {
            String[] f = listing.field;
            String kind = new String[] {"", "Wohnung", "Haus", "Grundstück"}[listing.estateType()];
            String marked = escape(f[16]);
            for (String keyword : keywords) {
                marked = marked.replaceAll("(?i)(" + Pattern.quote(escape(keyword)) + ")", "<mark>$1</mark>");
            }
            xml.append("<realestate>");
            element(xml, "uidpk", f[0]);
            element(xml, "title", f[15]);
            element(xml, "subtitle", kind + (f[2].equals("1") ? " zum Kauf" : " zur Miete"));
            element(xml, "zip", f[7]);
            element(xml, "region", f[8] + ", " + f[9]);
            element(xml, "amount", "€ " + euro.format(listing.number(3)));
            element(xml, "currency", "EUR");
            element(xml, "size", f[4]);
            element(xml, "numrooms", f[5].equals("-") ? null : f[5]);
            element(xml, "pricepersquaremeter", "€ " + euro.format(listing.number(3) / listing.number(4)));
            element(xml, "estatetype", f[1]);
            element(xml, "legalform", f[2]);
            element(xml, "freeofcommission", String.valueOf(f[11].equals("1")));
            element(xml, "hostname", f[14]);
            element(xml, "hostuid", listing.hostUid());
            element(xml, "targeturl", listing.targetUrl());
            element(xml, "hostallowlinklistingdetailpage", "true");
            element(xml, "postingdate", new SimpleDateFormat("dd.MM.yyyy").format(listing.posted()));
            element(xml, "inserttime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(listing.posted()));
            element(xml, "description", f[16]);
            element(xml, "descriptionformatted", marked);
            element(xml, "primaryimagename", f[0] + "-1.png");
            xml.append("<tags>");
            for (String tag : listing.tags()) {
                element(xml, "tag", tagTitle(tag));
            }
            xml.append("</tags><images>");
            for (int i = 1; images && i <= listing.number(13); i++) {
                xml.append("<image>");
                element(xml, "fullname", f[0] + "-" + i + ".png");
                element(xml, "width", "800");
                element(xml, "height", "600");
                element(xml, "imagehost", IMAGE_HOST);
                xml.append("</image>");
            }
            xml.append("</images></realestate>");
        }
        return xml.append("</realestates></realestatelist>").toString();
    }

    private static void element(StringBuilder xml, String name, String text) {
        if (text != null) {
            xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
