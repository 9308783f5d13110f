package obsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ObsaLorTest {

    // Ejecuta ObsaLor.main como un usuario y devuelve lo que imprime
    private static JSONArray ejecutar(String direccion) {
        PrintStream original = System.out;
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // Swapping System.out captures everything main prints, written in UTF-8 to match the
        // decoding at the return.
        System.setOut(new PrintStream(salida, true, StandardCharsets.UTF_8));
        try {
            ObsaLor.main(new String[] {direccion});
        } finally {
            // Restoring in finally puts the real console back even when main throws.
            System.setOut(original);
        }
        return new JSONArray(salida.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void descubreLosDispositivosDelStandIn() throws Exception {
        // Una respuesta de mas de 1024 bytes
        Path largo = Files.createTempFile("largo", ".properties");
        // The test expects this 1100-character description back in full, so ObsaLor must not cut
        // replies off at 1024 bytes.
        Files.writeString(largo, "IPv4Address=127.0.0.5\nDeviceDescription=" + "x".repeat(1100) + "\nMAC=02-00-00-00-00-05\n");
        String[] archivos = {"stubs/camara.properties", "stubs/grabador.properties", largo.toString(), "src/test/resources/roto.properties"};
        List<String> comando = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/Camaras.java", "127.0.0.1"));
        comando.addAll(List.of(archivos));
        // The process prints its listening line only after all device sockets are bound, so
        // reading that first line ensures the probe is sent after setup.
        Process camaras = new ProcessBuilder(comando).redirectErrorStream(true).start();
        try {
            // Esperar a que el stand-in escuche
            new BufferedReader(new InputStreamReader(camaras.getInputStream())).readLine();
            JSONArray dispositivos = ejecutar("127.0.0.1");

            // La respuesta rota (el ultimo archivo) queda fuera
            assertEquals(3, dispositivos.length());
            // Index i pairs the i-th printed device with archivos[i], so output must follow file
            // order, with N counting from 1.
            for (int i = 0; i < 3; i++) {
                Properties esperado = new Properties();
                try (Reader archivo = Files.newBufferedReader(Path.of(archivos[i]))) {
                    esperado.load(archivo);
                }
                JSONObject dispositivo = dispositivos.getJSONObject(i);
                assertEquals(i + 1, dispositivo.getInt("N"));
                assertEquals(esperado.getProperty("IPv4Address"), dispositivo.getString("IP"));
                assertEquals(37020, dispositivo.getInt("Puerto"));
                // Properties.getProperty returns null for a missing key, so a file without
                // DeviceType requires Tipo to be absent from the printed device.
                assertEquals(esperado.getProperty("DeviceType"), dispositivo.optString("Tipo", null));
                // The field name is the assertion message, so a failure shows which key differed.
                for (String campo : new String[] {"DeviceDescription", "MAC", "IPv4Gateway", "CommandPort", "IPv4SubnetMask"}) {
                    assertEquals(campo, esperado.getProperty(campo), dispositivo.optString(campo, null));
                }
            }
        } finally {
            // The responder loops forever on receive and exits only when destroyed here.
            camaras.destroy();
            Files.delete(largo);
        }
    }

    @Test
    public void errorAlEnviarQuedaEnElArreglo() {
        // Los corchetes la hacen un literal IPv6 invalido: falla sin consultar DNS, nada sale de la maquina
        JSONArray salida = ejecutar("[nohost.invalid]");
        // The address fails during sending, yet main still prints a JSON array holding one message
        // rather than throwing.
        assertEquals(1, salida.length());
        assertTrue(salida.getString(0), salida.getString(0).startsWith("Error al enviar/recibir: "));
    }
}
