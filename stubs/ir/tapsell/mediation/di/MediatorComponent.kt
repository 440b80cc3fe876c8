// Stand-in for the Tapsell mediator's dependency component, part of an ad service not rebuilt here.
package ir.tapsell.mediation.di

interface MediatorComponent
