package com.meldeza.banksmsparser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

/**
 * Reads the bank SMS pattern file (banksmspatterns.xml: the app's asset, replaced by downloads).
 * Its format:
 * <pre>
 * &lt;banksmspatterns&gt;
 *     &lt;system&gt;                                  SMS that hold no operation (codes, passwords)
 *         &lt;pattern&gt;никому не сообщайте&lt;/pattern&gt;
 *     &lt;/system&gt;
 *     &lt;bank id="sberbank"&gt;                      id: the parser's key (sberbank, tinkoff, alfabank ...)
 *         &lt;phone&gt;900&lt;/phone&gt;                   each sender address of the bank, as the SMS shows it
 *         &lt;pattern type="expense" card="1" amount="2" details="3"&gt;regex&lt;/pattern&gt;
 *     &lt;/bank&gt;
 * &lt;/banksmspatterns&gt;
 * </pre>
 * A pattern is a Java regular expression, matched case-insensitively anywhere in the SMS text after
 * its white space is collapsed to single spaces; the first of a bank's patterns that matches
 * wins. type is expense, income or cash; card, amount and details are the numbers of the capturing
 * groups holding them (amount is required, a missing or 0 card or details means none). A pattern
 * that does not compile is skipped.
 */
public final class XmlBankParser {

    private XmlBankParser() {
    }

    /**
     * @return sender address to bank id
     */
    public static Map<String, String> obtainBankPhoneMap(Document document) {
        Map<String, String> result = new HashMap<>();
        for (Element bank : banks(document)) {
            String id = bank.getAttribute("id");
            for (Element phone : children(bank, "phone")) {
                String address = phone.getTextContent().trim();
                if (!address.equals("")) result.put(address, id);
            }
        }
        return result;
    }

    /**
     * @return the system SMS patterns, for BankSmsParser.initSystemSms
     */
    public static List<String> obtainSystemSmsPatternList(Document document) {
        List<String> result = new ArrayList<>();
        NodeList systems = document.getElementsByTagName("system");
        for (int i = 0; i < systems.getLength(); i++) {
            for (Element pattern : children((Element) systems.item(i), "pattern")) {
                String regex = pattern.getTextContent().trim();
                if (!regex.equals("")) result.add(regex);
            }
        }
        return result;
    }

    public static Iterable<String> obtainBankIdList(Document document) {
        List<String> result = new ArrayList<>();
        for (Element bank : banks(document)) {
            String id = bank.getAttribute("id");
            if (!id.equals("") && !result.contains(id)) result.add(id);
        }
        return result;
    }

    /**
     * @return a parser with the patterns of the bank with this id (none if the file has no such
     * bank)
     */
    public static BankSmsParser obtain(Document document, String bankId) {
        BankSmsParser parser = new BankSmsParser();
        for (Element bank : banks(document)) {
            if (!bank.getAttribute("id").equals(bankId)) continue;
            for (Element pattern : children(bank, "pattern")) {
                String regex = pattern.getTextContent().trim();
                int amountGroup = intAttr(pattern, "amount");
                if (regex.equals("") || amountGroup <= 0) continue;
                try {
                    parser.addPattern(pattern.getAttribute("type"), regex,
                            intAttr(pattern, "card"), amountGroup, intAttr(pattern, "details"));
                } catch (PatternSyntaxException ignored) {
                    // a bad pattern must not stop the bank's other patterns
                }
            }
        }
        return parser;
    }

    private static List<Element> banks(Document document) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = document.getElementsByTagName("bank");
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && tag.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static int intAttr(Element element, String name) {
        try {
            return Integer.parseInt(element.getAttribute(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
