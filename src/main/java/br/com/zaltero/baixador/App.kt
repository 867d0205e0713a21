package br.com.zaltero.baixador

import android.app.Application

/** Ponto de entrada do processo: inicia o motor e a atualização. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs once per process, before any screen can call Acoes.
        Motor.iniciar(this)
        Atualizacao.iniciar(this)
    }
}
