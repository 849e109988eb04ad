/*
 * Textos de los applets por idioma y conversion a Unicode de los textos que envia el equipo.
 * Cada tabla se lee como Languages.txtX[fila][iIdioma], con iIdioma del parametro LANG:
 * 0 espanol, 1 ingles, 2 frances, 3 ruso, 4 chino. Las filas que nadie lee se quedan vacias para
 * que los indices no cambien.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Has no instance fields, so a new Languages can be created just to reach the two converters. The
 * tables are static.
 */
public class Languages {

    /**
     * Each row must keep five entries in the order of the language index, or
     * txtFaultReport[row][iIdioma] throws ArrayIndexOutOfBoundsException for the later languages.
     * Row 17 ends in a space so a number can follow it, as in the list item "Report 3".
     */
    public static String[][] txtFaultReport = {
        /* 0 */ {"Guardar", "Save", "Enregistrer", "Сохранить", "保存"},
        /* 1 */ {"Medidas prefalta", "Pre-fault Measurements", "Mesures pré-défaut", "Измерения до КЗ", "故障前测量值"},
        /* 2 */ {"Información general", "General Information", "Informations générales", "Общие сведения", "一般信息"},
        /* 3 */ {"Ajustes de línea", "Line Settings", "Réglages de ligne", "Уставки линии", "线路设定"},
        /* 4 */ {"Medidas de falta", "Fault Measurements", "Mesures de défaut", "Измерения при КЗ", "故障测量值"},
        /* 5 */ {"Localización falta", "Fault Location", "Localisation défaut", "Место повреждения", "故障定位"},
        /* 6 */ {"Reenganche/Interruptor", "Recloser/Breaker", "Réenclencheur/Disj.", "АПВ/Выключатель", "重合闸/断路器"},
        /* 7 */ {"Fecha/Hora:", "Date/Time:", "Date/Heure:", "Дата/Время:", "日期/时间:"},
        /* 8 */ {"Nº de evento:", "Event Number:", "N° d'événement:", "Номер события:", "事件号:"},
        /* 9 */ {"Impedancia Z1:", "Z1 Impedance:", "Impédance Z1:", "Сопротив. Z1:", "Z1阻抗:"},
        /* 10 */ {"Impedancia Z0:", "Z0 Impedance:", "Impédance Z0:", "Сопротив. Z0:", "Z0阻抗:"},
        /* 11 */ {"Longitud línea:", "Line Length:", "Longueur ligne:", "Длина линии:", "线路长度:"},
        /* 12 */ {"Tipo falta:", "Fault Type:", "Type défaut:", "Тип КЗ:", "故障类型:"},
        /* 13 */ {"Distancia:", "Distance:", "Distance:", "Расстояние:", "距离:"},
        /* 14 */ {"Reenganche:", "Recloser:", "Réenclench.:", "АПВ:", "重合闸:"},
        /* 15 */ {"Interruptor:", "Breaker:", "Disjoncteur:", "Выключатель:", "断路器:"},
        /* 16 */ {"Más", "More", "Plus", "Ещё", "更多"},
        /* 17 */ {"Informe ", "Report ", "Rapport ", "Отчёт ", "报告 "},
        /* 18 */ {"Guardar informe de falta", "Save Fault Report", "Enregistrer le rapport de défaut", "Сохранить отчёт о КЗ", "保存故障报告"},
        /* 19 */ {"", "", "", "", ""},
        /* 20 */ {"No se pudo descargar el informe de falta.", "The fault report could not be downloaded.", "Le rapport de défaut n'a pas pu être téléchargé.", "Не удалось загрузить отчёт о КЗ.", "无法下载故障报告。"},
        /* 21 */ {"No se pudo guardar el informe de falta.", "The fault report could not be saved.", "Le rapport de défaut n'a pas pu être enregistré.", "Не удалось сохранить отчёт о КЗ.", "无法保存故障报告。"},
        /* 22 */ {"Informe de falta guardado.", "Fault report saved.", "Rapport de défaut enregistré.", "Отчёт о КЗ сохранён.", "故障报告已保存。"},
        // The English column is the line the device's event CGI sends when an event has no lines.
        /* 23 */ {"No hay eventos para esta falta", "No events for this fault", "Aucun événement pour ce défaut", "Нет событий для этого КЗ", "此故障无事件"}
    };

    /**
     * Row 4 starts with a space because it is appended to row 3 to form one question, for example
     * "Oscillography downloaded. Open it in the viewer?". Row 1 ends in a space so the record
     * number follows it, as in "Oscillography 4".
     */
    public static String[][] txtOscillography = {
        /* 0 */ {"Descargar oscilografía", "Download Oscillography", "Télécharger l'oscillographie", "Загрузить осциллограмму", "下载录波"},
        /* 1 */ {"Oscilografía ", "Oscillography ", "Oscillographie ", "Осциллограмма ", "录波 "},
        /* 2 */ {"Guardar oscilografía", "Save Oscillography", "Enregistrer l'oscillographie", "Сохранить осциллограмму", "保存录波"},
        /* 3 */ {"Oscilografía descargada.", "Oscillography downloaded.", "Oscillographie téléchargée.", "Осциллограмма загружена.", "录波已下载。"},
        /* 4 */ {" ¿Abrirla en el visor?", " Open it in the viewer?", " L'ouvrir dans le visualiseur ?", " Открыть её в программе просмотра?", " 是否在查看器中打开？"},
        /* 5 */ {"No se encontró la carpeta del visor.", "The viewer folder was not found.", "Le dossier du visualiseur est introuvable.", "Папка программы просмотра не найдена.", "找不到查看器文件夹。"},
        /* 6 */ {"El visor necesita Windows.", "The viewer needs Windows.", "Le visualiseur nécessite Windows.", "Программе просмотра нужна Windows.", "查看器需要Windows。"},
        /* 7 */ {"Error en la descarga.", "The download failed.", "Le téléchargement a échoué.", "Ошибка загрузки.", "下载失败。"},
        /* 8 */ {"No se pudo leer la cabecera.", "The header could not be read.", "L'en-tête n'a pas pu être lu.", "Не удалось прочитать заголовок.", "无法读取文件头。"}
    };

    /**
     * Three rows report the outcome of a download. Row 5 is shown when the transfer fails, row 7
     * when the data arrived but could not be converted (as with a DAT holding no records), and row
     * 6 when both steps succeed.
     */
    public static String[][] txtDataLogger = {
        /* 0 */ {"Descargar", "Download", "Télécharger", "Загрузить", "下载"},
        /* 1 */ {"Primera muestra:", "First sample:", "Premier échantillon:", "Первая выборка:", "第一个采样:"},
        /* 2 */ {"Última muestra:", "Last sample:", "Dernier échantillon:", "Последняя выборка:", "最后一个采样:"},
        /* 3 */ {"", "", "", "", ""},
        /* 4 */ {"Guardar datalogger", "Save Datalogger", "Enregistrer le datalogger", "Сохранить регистратор", "保存数据记录"},
        /* 5 */ {"Error en la descarga.", "The download failed.", "Le téléchargement a échoué.", "Ошибка загрузки.", "下载失败。"},
        /* 6 */ {"Descargado y convertido a COMTRADE.", "Downloaded and converted to COMTRADE.", "Téléchargé et converti en COMTRADE.", "Загружено и преобразовано в COMTRADE.", "已下载并转换为COMTRADE。"},
        /* 7 */ {"Error al convertir a COMTRADE.", "The conversion to COMTRADE failed.", "La conversion en COMTRADE a échoué.", "Ошибка преобразования в COMTRADE.", "转换为COMTRADE失败。"}
    };

    // Botones de MsgBox: 0 OK, 1 Si, 2 No
    public static String[][] txtMsgBox = {
        {"Aceptar", "OK", "OK", "ОК", "确定"},
        {"Sí", "Yes", "Oui", "Да", "是"},
        {"No", "No", "Non", "Нет", "否"}
    };

    /**
     * Converts device text in the Windows Cyrillic code page, one byte per char, to Unicode.
     */
    public String DameStringUnicode(String s) {
        // Goes through DecodificaBytes, so only chars 0-255 are read as windows-1251 bytes. For
        // example, the ten chars of the Latin-1 view of "БЛОКИРОВКА" come back as those ten
        // Cyrillic letters.
        return DecodificaBytes(s, "windows-1251");
    }

    /**
     * Converts device text in the GB2312 codes of the display's ST7920 controller to Unicode.
     */
    public String DameStringUnicodeFromST7920(String s) {
        // GB2312 spends two bytes on each Chinese character. Runs break only at chars above 0xFF
        // or at the end, so both bytes of a pair stay in one run and decode together; the bytes of
        // "跳闸 A" give back those four chars.
        return DecodificaBytes(s, "GB2312");
    }

    /**
     * Decodes each run of chars 0-255 as bytes of sCharset; chars above 0xFF are already Unicode
     * and are kept as they are.
     */
    private String DecodificaBytes(String s, String sCharset) {
        // sResultado collects the decoded text, and bytes holds the run of byte-sized chars that
        // has not been decoded yet.
        StringBuffer sResultado = new StringBuffer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The loop runs one step past the last char, to i == s.length(), so that the final pending
        // run is decoded. With an empty s it runs once, decodes zero bytes and returns an empty
        // string. A null s throws NullPointerException.
        for (int i = 0; i <= s.length(); i++) {
            if (i < s.length() && s.charAt(i) <= 0xFF) {
                // write(int) keeps the low eight bits, which for a char of 0-255 is exactly its
                // value.
                bytes.write(s.charAt(i));
                continue;
            }
            sResultado.append(new String(bytes.toByteArray(), Charset.forName(sCharset)));
            // Without the reset, the bytes of earlier runs would be decoded and appended again
            // along with the next run.
            bytes.reset();
            // At i == s.length() there is no char left to copy, so only a real char above 0xFF is
            // appended here.
            if (i < s.length())
                sResultado.append(s.charAt(i));
        }
        return sResultado.toString();
    }
}
