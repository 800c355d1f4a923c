// Part of the stand-in for the app's backend (see StubServer): the song catalogue and the song
// files, read from the data folder.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The song catalogue, loaded once from data/catalogue.json and data/songs/<id>_<cx>.xml.
 */
final class Catalogue {

    static final class Song {
        int id;
        String name;
        String artist;
        String length;
        Number price;
        String key;
        Number rating;
        List<Integer> complexity = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        String notif;

        boolean isFree() {
            return price.intValue() == 0;
        }
    }

    // file order
    final List<Song> songs = new ArrayList<>();
    final Map<Integer, Song> byId = new LinkedHashMap<>();
    final List<Song> newest = new ArrayList<>();
    final List<Song> popular = new ArrayList<>();
    final List<Song> popup = new ArrayList<>();
    // "<id>_<cx>" -> song XML text
    private final Map<String, byte[]> xml = new LinkedHashMap<>();
    private final Map<String, List<Object>> fingers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    Catalogue(File dataDir) throws IOException {
        Map<String, Object> root = (Map<String, Object>) Json.parse(
                new String(Files.readAllBytes(new File(dataDir, "catalogue.json").toPath()), StandardCharsets.UTF_8));
        for (Object o : (List<Object>) root.get("songs")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Song s = new Song();
            s.id = ((Number) m.get("id")).intValue();
            s.name = (String) m.get("Name");
            s.artist = (String) m.get("Artist");
            s.length = (String) m.get("songLength");
            s.price = (Number) m.get("songPrice");
            s.key = (String) m.get("key");
            s.rating = (Number) m.get("Rating");
            for (Object c : (List<Object>) m.get("complexity"))
                s.complexity.add(((Number) c).intValue());
            for (Object c : (List<Object>) m.get("songCategories"))
                s.categories.add((String) c);
            if (s.name == null || s.artist == null || s.length == null || s.price == null || s.key == null
                    || s.rating == null || s.complexity.isEmpty())
                throw new IOException("catalogue: incomplete song " + s.id);
            songs.add(s);
            byId.put(s.id, s);
        }
        list(root, "new", newest);
        list(root, "popular", popular);
        list(root, "popup", popup);
        // Badge text: "New" for the new list, else "Popular" for the popular list.
        for (Song s : songs)
            s.notif = newest.contains(s) ? "New" : popular.contains(s) ? "Popular" : "";

        for (Song s : songs) {
            for (int cx : s.complexity) {
                String name = s.id + "_" + cx;
                File f = new File(dataDir, "songs/" + name + ".xml");
                byte[] bytes = Files.readAllBytes(f.toPath());
                xml.put(name, bytes);
                fingers.put(name, computeFingers(bytes, name));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void list(Map<String, Object> root, String key, List<Song> out) throws IOException {
        for (Object o : (List<Object>) root.get(key)) {
            Song s = byId.get(((Number) o).intValue());
            if (s == null)
                throw new IOException("catalogue: list " + key + " names unknown song " + o);
            out.add(s);
        }
    }

    Song song(int id) {
        return byId.get(id);
    }

    List<Object> fingers(String id, String cx) {
        return fingers.get(id + "_" + cx);
    }

    /** The .song archive: a zip whose only entry <id>_<cx>.xml is the XML XORed with key. */
    byte[] archive(String id, String cx, byte[] key) throws IOException {
        String name = id + "_" + cx;
        byte[] plain = xml.get(name);
        if (plain == null)
            return null;
        byte[] enc = new byte[plain.length];
        for (int k = 0; k < plain.length; k++)
            enc[k] = (byte) (plain[k] ^ key[k % key.length]);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry(name + ".xml"));
            zos.write(enc);
            zos.closeEntry();
        }
        return bos.toByteArray();
    }

    /**
     * One {"Absolute","Note","Finger"} per NoteOn (velocity > 0) of tracks 1 (right hand) and 2/3
     * (left hand), sorted by tick. Fingers spread over each hand's note range: the right hand's
     * lowest note gets 1 and its highest 5, the left hand the other way round.
     */
    private static List<Object> computeFingers(byte[] bytes, String name) throws IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            throw new IOException("song " + name + ": " + e.getMessage());
        }
        List<long[]> right = new ArrayList<>();
        List<long[]> left = new ArrayList<>();
        NodeList tracks = doc.getElementsByTagName("Track");
        for (int t = 0; t < tracks.getLength(); t++) {
            Element track = (Element) tracks.item(t);
            String number = track.getAttribute("Number");
            if (number.equals("0"))
                continue;
            List<long[]> hand = number.equals("1") ? right : left;
            NodeList events = track.getElementsByTagName("Event");
            for (int e = 0; e < events.getLength(); e++) {
                Element ev = (Element) events.item(e);
                NodeList on = ev.getElementsByTagName("NoteOn");
                if (on.getLength() == 0)
                    continue;
                Element n = (Element) on.item(0);
                if (Integer.parseInt(n.getAttribute("Velocity")) == 0)
                    continue;
                long tick = Long.parseLong(ev.getElementsByTagName("Absolute").item(0).getTextContent().trim());
                hand.add(new long[]{tick, Integer.parseInt(n.getAttribute("Note"))});
            }
        }
        if (right.isEmpty() || left.isEmpty())
            throw new IOException("song " + name + ": both hands need notes");
        List<long[]> all = new ArrayList<>();
        addFingers(right, false, all);
        addFingers(left, true, all);
        all.sort(Comparator.<long[]>comparingLong(a -> a[0]).thenComparingLong(a -> a[1]));
        List<Object> out = new ArrayList<>();
        for (long[] a : all) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("Absolute", a[0]);
            m.put("Note", a[1]);
            m.put("Finger", String.valueOf(a[2]));
            out.add(m);
        }
        return out;
    }

    private static void addFingers(List<long[]> notes, boolean leftHand, List<long[]> out) {
        long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
        for (long[] n : notes) {
            min = Math.min(min, n[1]);
            max = Math.max(max, n[1]);
        }
        for (long[] n : notes) {
            long f = max == min ? 1 : 1 + Math.round((n[1] - min) * 4.0 / (max - min));
            out.add(new long[]{n[0], n[1], leftHand ? 6 - f : f});
        }
    }
}
