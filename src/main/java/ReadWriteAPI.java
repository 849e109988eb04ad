/*
 * Lectura de valores de texto INI ("[SECCION]" y "clave=valor"), como GetPrivateProfileString de
 * Windows. La forma de 3 argumentos lee del texto de la cabecera del datalogger y lanza una
 * excepcion si falta la seccion o la clave; la de 4 argumentos lee de un fichero y devuelve el
 * valor por defecto. Secciones y claves se comparan sin distinguir mayusculas.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.StringTokenizer;

public class ReadWriteAPI {

    public static String getPrivateProfileString(String sSection, String sKey, String sIniText) throws Exception {
        String sValor = BuscaValor(sSection, sKey, sIniText);
        if (sValor == null)
            throw new Exception("[" + sSection + "] " + sKey + " not found");
        return sValor;
    }

    public static String getPrivateProfileString(String sSection, String sKey, String sDefault, String sFileName) {
        try {
            String sValor = BuscaValor(sSection, sKey,
                    new String(Files.readAllBytes(Paths.get(sFileName)), StandardCharsets.ISO_8859_1));
            if (sValor != null)
                return sValor;
        } catch (IOException e) {
            // Fichero inexistente o ilegible: vale el valor por defecto
        }
        return sDefault;
    }

    /**
     * Returns the trimmed value of sKey inside section sSection, or null when either is missing.
     */
    private static String BuscaValor(String sSection, String sKey, String sIniText) {
        boolean bEnSeccion = false;
        // CR and LF are both delimiters, so CRLF and LF texts split alike.
        StringTokenizer st = new StringTokenizer(sIniText, "\r\n");
        while (st.hasMoreTokens()) {
            String sLinea = st.nextToken().trim();
            int iIgual = sLinea.indexOf('=');
            if (sLinea.startsWith("[") && sLinea.indexOf(']') > 0)
                bEnSeccion = sLinea.substring(1, sLinea.indexOf(']')).trim().equalsIgnoreCase(sSection);
            else if (bEnSeccion && iIgual > 0 && sLinea.substring(0, iIgual).trim().equalsIgnoreCase(sKey))
                return sLinea.substring(iIgual + 1).trim();
        }
        return null;
    }
}
