package serpro.receitanet;

/**
 * Getter-only view of the values that describe one submission. HeaderState gets one from the
 * header readers and uses only its file name. Year, file id and the two codes are Integer, so they
 * can be null.
 */
interface EnvioParametros {
	
	long getSize();

    int getType();

    String getNi();

    boolean isDevelopmentVersion();

    boolean isRetificador();

    boolean isPending();

    TipoNI getTipoNi();

    String getFileName();

    Integer getYear();

    byte[] getHash();

    int getPeriod();

    String getUf();

    Integer getIdArquivo();

    String getCriticaPendencia();

    String getVersaoPrograma();
    
    String getVersaoTexto();

    Integer getCodigoSistema();

    Integer getCodigoProcessamento();
}
