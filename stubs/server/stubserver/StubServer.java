// Stand-in for the app's server (NOT the real one), for tests and the launcher.
// Loads stubs/server/seed.json, keeps state in memory and answers on http://localhost:8095.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.*;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    static final Object LOCK = new Object();
    static final java.nio.charset.Charset UTF8 = java.nio.charset.StandardCharsets.UTF_8;
    static boolean started;
    static JSONObject seed;
    static Map<String, JSONObject> users, events, locs;
    static Map<String, List<String[]>> carts; // userID -> tickets {actLocID, fila, asiento}
    static Map<String, Map<String, String>> entrega; // userID -> saved guardar_datos params
    static Set<String> seguro;

    public static synchronized void start() {
        if (started) return;
        started = true;
        try {
            load();
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8095), 0);
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        } catch (BindException e) { // another class loader already runs the server
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized void reset() {
        try { load(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    static void load() throws Exception {
        JSONObject s = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), UTF8));
        Map<String, JSONObject> u = new HashMap<>(), e = new LinkedHashMap<>(), l = new HashMap<>();
        JSONArray a = s.getJSONArray("Usuarios");
        for (int i = 0; i < a.length(); i++) u.put(a.getJSONObject(i).getString("ID"), a.getJSONObject(i));
        a = s.getJSONArray("Eventos");
        for (int i = 0; i < a.length(); i++) {
            JSONObject ev = a.getJSONObject(i);
            e.put(ev.getString("ID"), ev);
            JSONArray f = ev.getJSONArray("Funciones");
            for (int j = 0; j < f.length(); j++) {
                JSONArray ls = f.getJSONObject(j).getJSONArray("Localidades");
                for (int k = 0; k < ls.length(); k++) l.put(ls.getJSONObject(k).getString("ID"), ls.getJSONObject(k));
            }
        }
        synchronized (LOCK) {
            seed = s; users = u; events = e; locs = l;
            carts = new HashMap<>(); entrega = new HashMap<>(); seguro = new HashSet<>();
        }
    }

    static void handle(HttpExchange x) {
        try {
            String p = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (p.startsWith("/img/")) {
                String n = p.substring(5);
                Path f = n.matches("[A-Za-z0-9_-]+\\.png") ? Paths.get("stubs/server/img", n) : null;
                if (f != null && Files.isRegularFile(f)) send(x, 200, "image/png", Files.readAllBytes(f));
                else send(x, 404, "text/plain", "No encontrado".getBytes(UTF8));
                return;
            }
            String body;
            int code = 200;
            synchronized (LOCK) {
                body = p.equals("/ws") ? op(q).toString() : p.equals("/pago") ? pago(q) : p.equals("/terminos") ? html("Términos y condiciones",
                        "<h1>Términos y condiciones</h1><p>Las entradas no tienen cambio ni devolución, salvo cancelación del evento.</p>"
                        + "<p>El comprador debe presentar su cédula al retirar o recibir las entradas.</p>"
                        + "<p>El seguro de ticket cubre la pérdida o robo de la entrada antes del evento.</p>") : "";
            }
            if (body == null) { code = 403; body = html("Error", "<p>Sesión no válida.</p>"); }
            if (body.isEmpty()) { code = 404; body = html("No encontrado", "<p>Página no encontrada.</p>"); }
            send(x, code, (p.equals("/ws") ? "application/json" : "text/html") + "; charset=utf-8", body.getBytes(UTF8));
        } catch (Exception e) {
            try { send(x, 500, "text/plain", String.valueOf(e).getBytes(UTF8)); } catch (Exception ignored) { }
        } finally {
            x.close();
        }
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<String, String>() {
            @Override public String get(Object k) { return getOrDefault(k, ""); } // missing parameter = ""
        };
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    static String m(double d) { return String.format(Locale.US, "%.2f", d); }

    static double d(String s) { return s == null || s.isEmpty() ? 0 : Double.parseDouble(s); }

    static JSONObject pick(JSONObject dst, JSONObject src, String keys) throws Exception {
        for (String k : keys.split(",")) dst.put(k, src.optString(k));
        return dst;
    }

    static JSONObject r(String code, String msg) throws Exception {
        return new JSONObject().put("Respuesta", code).put("Mensaje", msg);
    }

    static JSONObject ok(String key, boolean ok) throws Exception {
        return new JSONObject().put(key, String.valueOf(ok));
    }

    /** The user whose current token is tokenID, else null. */
    static JSONObject auth(Map<String, String> q, String idKey) {
        JSONObject u = users.get(q.get(idKey));
        return u != null && u.optString("TokenID").equals(q.get("tokenID")) ? u : null;
    }

    static List<String[]> cart(String uid) { return carts.computeIfAbsent(uid, k -> new ArrayList<>()); }

    static boolean held(String loc, String fila, String asiento) {
        for (List<String[]> c : carts.values())
            for (String[] t : c) if (t[0].equals(loc) && t[1].equals(fila) && t[2].equals(asiento)) return true;
        return false;
    }

    static JSONObject detalle(String uid) throws Exception {
        JSONArray a = new JSONArray();
        double sub = 0, des = 0;
        List<String[]> c = cart(uid);
        for (String[] t : c) {
            JSONObject l = locs.get(t[0]);
            double p = d(l.optString("Valor")), pc = d(l.optString("Descuento")), dm = Math.round(p * pc) / 100.0;
            sub += p;
            des += dm;
            a.put(new JSONObject().put("ActLocID", t[0]).put("LocalidadNombre", l.optString("LocalidadNombre")).put("Fila", t[1])
                    .put("Asiento", t[2]).put("Precio", m(p)).put("Descuento", m(pc)).put("Total", m(p - dm)));
        }
        JSONObject aj = seed.getJSONObject("Ajustes");
        Map<String, String> e = entrega.get(uid);
        double env = e != null && "E".equals(e.get("lugarEntrega")) ? d(aj.optString("ValorEnvio")) : 0;
        double seg = seguro.contains(uid) ? d(aj.optString("TicketSeguro")) * c.size() : 0;
        return new JSONObject().put("DetalleCompra", a).put("Subtotal", m(sub)).put("Descuento", m(des))
                .put("ValorEnvio", m(env)).put("TicketSeguro", m(seg)).put("Total", m(sub - des + env + seg));
    }

    static String pago(Map<String, String> q) throws Exception {
        JSONObject u = auth(q, "usuarioID");
        if (u == null) return null;
        JSONObject dc = detalle(u.getString("ID"));
        JSONArray a = dc.getJSONArray("DetalleCompra");
        StringBuilder b = new StringBuilder("<h1>Pago</h1><p><b>Pasarela de pago de prueba: no se realiza ningún cobro.</b></p>"
                + "<table border=\"1\"><tr><th>Localidad</th><th>Fila-Asiento</th><th>Total</th></tr>");
        for (int i = 0; i < a.length(); i++) {
            JSONObject l = a.getJSONObject(i);
            String fa = l.getString("Fila").isEmpty() ? "-" : l.getString("Fila") + "-" + l.getString("Asiento");
            b.append("<tr><td>").append(l.getString("LocalidadNombre")).append("</td><td>").append(fa)
                    .append("</td><td>").append(l.getString("Total")).append("</td></tr>");
        }
        return html("Pago", b.append("</table><p>Total a pagar: <b id=\"total\">").append(dc.getString("Total")).append("</b></p>").toString());
    }

    static JSONObject op(Map<String, String> q) throws Exception {
        JSONObject u;
        switch (q.get("op")) {
            case "eventos": {
                JSONArray a = new JSONArray();
                for (JSONObject e : events.values()) a.put(pick(new JSONObject(), e, "ID,Nombre,Ciudad,Fecha,TipoEvento,UrlFotoMediana"));
                return new JSONObject().put("Eventos", a);
            }
            case "evento": {
                JSONObject e = events.get(q.get("id"));
                if (e == null) return r("0", "Evento no encontrado");
                u = auth(q, "usuarioID");
                JSONObject res = pick(new JSONObject().put("idEvento", e.getString("ID")), e, "Nombre,Ciudad,Lugar,Fecha,HoraInicio");
                long h = ChronoUnit.HOURS.between(LocalDateTime.now(), LocalDateTime.parse(e.getString("Fecha") + "T" + e.getString("HoraInicio")));
                res.put("HorasFaltantes", String.valueOf(h)).put("UrlFotoGrande", e.optString("UrlFotoGrande"));
                JSONArray fs = e.getJSONArray("Funciones"), fo = new JSONArray();
                for (int i = 0; i < fs.length(); i++) {
                    JSONArray ls = fs.getJSONObject(i).getJSONArray("Localidades"), lo = new JSONArray();
                    for (int j = 0; j < ls.length(); j++) {
                        JSONObject l = pick(new JSONObject(), ls.getJSONObject(j), "ID,LocalidadNombre,Descripcion,Valor,Preasignada");
                        int n = 0;
                        if (u != null) for (String[] t : cart(u.getString("ID"))) if (t[0].equals(l.getString("ID"))) n++;
                        lo.put(l.put("num", String.valueOf(n)));
                    }
                    fo.put(new JSONObject().put("Nombre", fs.getJSONObject(i).optString("Nombre")).put("Localidades", lo));
                }
                return res.put("Funciones", fo);
            }
            case "agregar_asientos": {
                u = auth(q, "usuarioID");
                JSONObject l = locs.get(q.get("actLocID"));
                if (u == null || l == null || !q.get("cantidad").matches("\\d{1,4}")) return ok("Response", false);
                List<String[]> c = cart(u.getString("ID"));
                String id = l.getString("ID");
                boolean pre = "true".equals(l.optString("Preasignada"));
                for (int k = Integer.parseInt(q.get("cantidad")); k > 0; k--) {
                    String[] t = {id, "", ""};
                    for (int row = 0; pre && t[1].isEmpty(); row++)
                        for (int s = 1; s <= 10 && t[1].isEmpty(); s++) {
                            String f = String.valueOf((char) ('A' + row));
                            if (!held(id, f, String.valueOf(s))) { t[1] = f; t[2] = String.valueOf(s); }
                        }
                    c.add(t);
                }
                return ok("Response", true);
            }
            case "eliminar_asientos": {
                u = auth(q, "usuarioID");
                if (u == null) return ok("Response", false);
                String id = q.get("actLocID"), f = q.get("fila"), s = q.get("asiento");
                List<String[]> c = cart(u.getString("ID"));
                for (int i = c.size() - 1; i >= 0; i--) {
                    String[] t = c.get(i);
                    if (t[0].equals(id) && (f.isEmpty() && s.isEmpty() || t[1].equals(f) && t[2].equals(s))) return ok("Response", c.remove(i) != null);
                }
                return ok("Response", false);
            }
            case "detalla_compra":
                u = auth(q, "clienteID");
                return u == null ? r("0", "Sesión no válida") : detalle(u.getString("ID"));
            case "seguro": {
                u = auth(q, "clienteID");
                String a = q.get("activar");
                if (u == null || !a.matches("[01]")) return ok("Response", false);
                if (a.equals("1")) seguro.add(u.getString("ID")); else seguro.remove(u.getString("ID"));
                return ok("Response", true);
            }
            case "guardar_datos": {
                u = auth(q, "clienteID");
                String le = q.get("lugarEntrega");
                boolean ok = u != null && ("P".equals(le) || "E".equals(le));
                if (ok && "E".equals(le))
                    for (String k : "contactoEnvio,cedulaEnvio,telefonoEnvio,direccionEnvio,ciudadEnvio,provinciaEnvio".split(","))
                        if (q.get(k).isEmpty()) ok = false;
                if (ok) entrega.put(u.getString("ID"), q);
                return ok("Respuesta", ok);
            }
            case "login": {
                JSONObject x = byMail(q.get("correo"));
                if (x == null || !x.optString("Clave").equals(q.get("clave"))) return r("0", "Correo o clave incorrectos");
                x.put("TokenID", UUID.randomUUID().toString());
                return r("1", "Bienvenido " + x.optString("Nombres")).put("Usuario", pick(new JSONObject(), x,
                        "ID,TokenID,Nombres,Apellidos,Cedula,Correo,Celular,Telefono,Direccion,Ciudad,Provincia,Genero,FechaNac,Boletin"));
            }
            case "recuperar_clave":
                return byMail(q.get("correo")) != null
                        ? r("1", "Se enviaron las instrucciones para recuperar su clave a su correo")
                        : r("0", "El correo no está registrado");
            case "cambiar_clave": {
                u = users.get(q.get("id"));
                if (u == null || !u.optString("Clave").equals(q.get("clave"))) return r("0", "La clave actual no es correcta");
                if (q.get("nueva").isEmpty()) return r("0", "La nueva clave no puede estar vacía");
                u.put("Clave", q.get("nueva"));
                return r("1", "Clave cambiada correctamente");
            }
            case "actualizar": {
                u = users.get(q.get("id"));
                if (u == null) return r("0", "Usuario no encontrado");
                String[] ps = "fecha,genero,ciudad,provincia,direccion,telefono,celular,boletin".split(","),
                        fs = "FechaNac,Genero,Ciudad,Provincia,Direccion,Telefono,Celular,Boletin".split(",");
                for (int i = 0; i < ps.length; i++) if (q.containsKey(ps[i])) u.put(fs[i], q.get(ps[i]));
                return r("1", "Datos actualizados");
            }
            case "actualizar_correo": {
                u = users.get(q.get("id"));
                String c = q.get("correo");
                if (u == null) return r("0", "Usuario no encontrado");
                if (c.trim().isEmpty()) return r("0", "Ingrese un correo");
                JSONObject dueno = byMail(c);
                if (dueno != null && dueno != u) return r("0", "El correo ya está registrado");
                u.put("Correo", c);
                return r("1", "Correo actualizado");
            }
            case "noticias":
                return new JSONObject().put("Noticias", seed.getJSONArray("Noticias"));
            case "puntos":
                return new JSONObject().put("Puntos", seed.getJSONArray("Puntos"));
            case "historial":
                u = auth(q, "clienteID");
                return u == null ? r("0", "Sesión no válida") : new JSONObject().put("Compras", u.getJSONArray("Compras"));
            default:
                return r("0", "Operacion desconocida");
        }
    }

    static JSONObject byMail(String c) {
        for (JSONObject x : users.values()) if (x.optString("Correo").equalsIgnoreCase(c)) return x;
        return null;
    }
}
